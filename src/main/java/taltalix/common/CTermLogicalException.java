/*
 * Logical-error exception whose message adds "LogicalError : " and the term object's bracketed
 * context error.
 */
package taltalix.common;

public class CTermLogicalException extends CTermException{
	/**
	 * Evaluated once, after the super constructor returns; empty without a term object.
	 */
	private String pContextError= (this.getTermObject()!= null) ? 
						this.getTermObject().getContextError() : "";
	private static final long serialVersionUID = 1L;
	
	public CTermLogicalException(CTermObject aObject, String aMsg ){
		this(aObject, aMsg, null);
	}

	public CTermLogicalException(CTermObject aObject,String aMsg,
				Exception aCause) {
		super(aObject, aMsg, aCause);
	}

	@Override
	public String getMessage(){
		return "LogicalError : "+ "["+ pContextError+ "] "+ super.getMessage();
	}
}
