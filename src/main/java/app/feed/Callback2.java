/*
 * Generic single-argument callback that receives one value and returns nothing.
 */
package app.feed;

public interface Callback2<A> {
	void call(A a);
}
