package fentero.ANDROID;

import java.util.Hashtable;

/**
 * Anything an "event" action can be sent to. Returns true when the event's command was handled.
 */
public interface XEventReceiver {
	/**
	 * May throw; false means the command was not handled.
	 */
	boolean sendEvent(Hashtable event) throws Exception;
}
