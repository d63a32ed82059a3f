/*
 * Callback reporting that a grid item moved from oldIndex to newIndex.
 */
package cn.zh.view;

public interface OnRearrangeListener 
{
	public abstract void onRearrange(int oldIndex, int newIndex);
}
