/*
 * Strategy that picks one address out of a list of candidate service URLs.
 */
package ebf.servicefactory.stub;

import java.util.ArrayList;

public interface ILoadBalance {
	String selected(ArrayList<String> urls);
}
