package com.lorrozo.commander;

public class UIFuncsDynamicControl {

	/**
	 * Hook run after each user click; subclasses override it.
	 */
	protected void callOnClick()
	{
		// do nothing in the base class
	}

	// callback interface used by parent control
	public interface UpdateFormCallBack
	{
		/**
		 * Asks the owning form to refresh its controls.
		 */
		public void updateFormCallBack(boolean forceUpdate);
	}
}
