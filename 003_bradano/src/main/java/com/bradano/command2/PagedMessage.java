package com.bradano.command2;

/**
 * This class sends a longer message as multiple IM messages.
 */
public final class PagedMessage {

	// Maximum size of one message
	private static final int PAGE_SIZE = 4096;
		
	// Object we use to put the data together
	private StringBuilder buffer = new StringBuilder();

	// Destination, title for paging headers, and hacked-on header page index
	private String title = null;
	private int pageIndex = 0;
	private String destination = null;
	private String source = null;

	// Object that sends the messages over IM
	private WatchThread transport;

	/**
	 * Constructor
	 */
	public PagedMessage(String dest, WatchThread trans) {
		destination = dest;
		transport = trans;
	}
	
	/**
	 * Changes source from default value
	 * @param s new source to be used
	 */
	public final void setSource(String s) {
		source = s;
	}
	
	/**
	 * Accumulates a message, sending out full IM messages in the chain as we go
	 * @param text
	 */
	public final PagedMessage append(CharSequence text) {
		int index = 0, last = 0;
		
		// Out of respect to receiver, start new page with each top-level command
		if (buffer.length() == 0) 
			appendHeader();
				
		// Loop through message looking at room in buffer for next increment
		while (last < text.length()) {
			index = Math.min(last + PAGE_SIZE - buffer.length(), text.length());
			buffer.append(text, last, index);
			last = index;
			
			// Time to send if buffer is full
			if (buffer.length() >= PAGE_SIZE) {
				flush();
				pageIndex++;
				appendHeader();			
			}
		}
		
		// Return message object for convenience
		return this;
	}

	/**
	 * Adds a newline after appending text - this method will not allow the control chunk to be broken
	 * @param text
	 */
	public final PagedMessage appendLine(CharSequence text) {
		// Out of respect to receiver, start new page with each top-level command
		if (buffer.length() == 0) 
			appendHeader();
		if (buffer.length() > buildHeader().length() && (buffer.length() + text.length() + 1) > PAGE_SIZE) {
			flush();
			pageIndex++;
			appendHeader();			
		}
		append(text).append("\n");
		return this;
	}

	/**
	 * Call this to send out whatever is left in the buffer
	 */
	public final void flush() {
		if (buffer.length() == 0)
			return;
		// Send everything except the final new line
		if (buffer.length() > 1 && buffer.charAt(buffer.length()-1) == '\n')
			buffer.deleteCharAt(buffer.length()-1);
		
		// Failsafe - we won't send messages with no destination
		if (destination == null) {
			CommandHandler.log.error("No destination set for message send. Ignoring.");
		} else {
			// Send the message
			boolean success = transport.sendOrQueue(destination, (source == null) ? "IMIL" : source, buffer.toString(), "C", true);
			if (success) {
				try { Thread.sleep(100); } catch (InterruptedException e) { /* nothing */ }
			}
		}
		
		// Clear memory
		clearBuffer();			
	}
	
	/**
	 * Appends the final chunk to the send buffer and performs the final flush
	 * @param text
	 */
	public final void send(CharSequence text) {
		append(text);
		flush();
	}

	/**
	 * As per name - ready to construct a new set of pages
	 */
	private void resetState() {
		// Reset state of instance
		pageIndex = 0;
		clearBuffer();
		title = null;
	}

	/**
	 * This sends the final page and prepares the object for next message
	 */
	public final void finish() {
		// Flush any text that remains
		flush();
		// Prepare for next command
		resetState();
	}

	/**
	 * Allows client side to change the title later
	 */
	public final void setTitle(String title) {
		this.title = title;
	}
	
	/**
     * Removes buffer contents and resets size
     */
    private void clearBuffer() {
    	buffer.setLength(0);
    }
    
	/**
     * Builds header text which should be prepended, if needed
     * @return complete header
     */
    private String buildHeader() {
    	
    	String header = "";
		if (title != null) {
			if (pageIndex != 0) {
				header = "Continuation page "+(pageIndex + 1)+" of "+title+"\n";
			} else {
				// Still starting first page
				header=title+"\n";
			}
    	}
    	
    	return header;
    }
    
    /**
     * Appends the correct header text to the buffer
     */
    private void appendHeader() {
    	buffer.append(buildHeader());
    }
}
