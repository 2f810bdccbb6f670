/*
 * Interface for objects exposing a parent controller and a source Hashtable.
 */
package fentero.ANDROID;

import java.util.Hashtable;

public interface XDragListener {
	public XController getParentController();
	public Hashtable getSource();
}
