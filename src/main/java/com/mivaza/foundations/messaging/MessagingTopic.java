/*
 * Maps each constant to its topic base name; submit appends "-" and the tenant name when one is
 * given. fromName matches names regardless of case, so "JOB-REQ" gives JOB_REQ. It returns null
 * when no name matches, including for a null argument.
 */
package com.mivaza.foundations.messaging;

public enum MessagingTopic {
    JOB_REQ("job-req"),
    SPS_CMD_REQ("sps-cmd-req"),
    SPS_CMD_REQ_RAW("sps-cmd-req-raw"),
    SPS_CMD_RES_RAW("sps-cmd-res-raw"),
    SPS_CMD_RES("sps-cmd-res"),
	MESSAGE_QUEUE_SANITY("mq-sanity"),
	ACTIVATION_TOP_UP("activation-topup"),
	AUDIT("lms-audit")
	;

    private final String name;

    MessagingTopic(String name) {
        this.name = name;
    }
    
    
    public static MessagingTopic fromName(String name)
    {
    	for(MessagingTopic messagingTopic:MessagingTopic.values())
    	{
    		if(messagingTopic.getName().equalsIgnoreCase(name))
    			return messagingTopic;
    	}
    	
    	return null;
    }

    public String getName() {
        return name;
    }
}
