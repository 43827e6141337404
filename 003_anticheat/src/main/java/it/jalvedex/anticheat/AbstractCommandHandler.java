package it.jalvedex.anticheat;

import org.bukkit.command.CommandSender;

/**
 * Base for named subcommands; all getters take an args array and return the fixed values given at
 * construction.
 */
public abstract class AbstractCommandHandler {

    protected final Connection messages;
   
    private final String name;
    private final String usage;
    private final String description;
    private final boolean hidden;
    private final String extra;
    
    /**
     * Static, so this flag is shared by every handler instance, not held per command.
     */
    public static boolean enabled;

    protected AbstractCommandHandler(Connection messages,String name,String usage,String description,boolean hidden) {
    	// Without an explicit extra, the empty string is stored rather than null.
    	this(messages,name,usage,description,hidden,"");
    }
    
    protected AbstractCommandHandler(Connection messages,String name,String usage,String description,boolean hidden,String extra) {
        this.messages = messages;
        this.name = name;
        this.usage = usage;
    	this.description = description;
    	this.hidden = hidden;
    	this.extra = extra;
    }
    
    public abstract void execute(Object[] args); 
    
    public String getName(Object[] args) {
    	return this.name;
    }
    
    public String getUsage(Object[] args) {
    	return this.usage;
    }
    
    public String getDescription(Object[] args) {
    	return this.description;
    }
    
    public boolean isHidden(Object[] args) {
    	return this.hidden;
    }
    
    public String getExtra(Object[] args) {
    	return this.extra;
    }
    
	// args[0] is the command sender
	public void sendMessage(Object[] args) {
		((CommandSender)args[0]).sendMessage(messages.getConfig(new Object[0]).getMessages(new Object[0]).getMessage(new Object[0]));
	}
}
