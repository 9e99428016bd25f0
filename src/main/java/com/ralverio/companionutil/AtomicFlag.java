package com.ralverio.companionutil;

/**
 * 
 * AtomicFlag is a class that simulates AtomicBoolean.
 * AtomicFlag is not compatible with AtomicBoolean.
 *
 */
public final class AtomicFlag {
	
	/**
	 * Flag value.
	 */
	private boolean value;
	
	/**
	 * Flag value state.
	 * 
	 * @retval true value is FALSE
	 * @retval false value is TRUE
	 */
	final boolean isFalse() {
		// The boolean is compared after auto-unboxing, so this is value == false.
		return (value == Boolean.FALSE);
	}
	
	/**
	 * Flag value state.
	 * 
	 * @retval true value is TRUE
	 * @retval false value is FALSE
	 */
	private boolean isTrue() {
		return (value == Boolean.TRUE);
	}
	
	
	/**
	 * If current value is FALSE, set the value TRUE.
	 * 
	 * @retval true Set Success
	 * @retval false Set Failed
	 */
	final boolean trySetTrue() {
		// The check and the set share one lock, so only one caller can move the flag from false to
		// true.
		boolean ret = false;
		synchronized (this) {
			if(this.isFalse()) {
				this.value = true;
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * If current value is TRUE, set the value FALSE.
	 * 
	 * @retval true Set Success
	 * @retval false Set Failed
	 */
	final boolean tryResetFalse() {
		// Returns false, leaving the value alone, when the flag is already false.
		boolean ret = false;
		synchronized (this) {
			if(this.isTrue()) {
				this.value = false;
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}


    @Override
    final public String  toString(){
        String str;
		// Reads without the lock, so the result may be stale under concurrent updates.
		if(value == Boolean.TRUE){
            str = "True";
        }
        else{
            str = "False";
        }
        return str;
    }

}
