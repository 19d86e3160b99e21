/*
 * Declares acquirer and PAN get/set pairs plus read-only flags for cashback, total amount,
 * cardholder validation, address and post code.
 */
package valrorel.eft.solveconnect.solvemessage;

public interface IUpdatePayment extends IInteractionRequest {
		
	// METHODS:
	public void setAcquirerName(String newAcquirerName);
	
	public String getAcquirerName();
	
	public void setAcquirerID(String newAcquirerID);
	
	public String getAcquirerID();
	
	public void setPAN(String newPAN);
	
	public String getPAN();
	
	public boolean cashbackIsRequired();

    public boolean totalAmountIsRequired();

    public boolean cardholderValidationIsRequired();
	
	/**
	 * Address and post code each have separate mandatory and optional flags, and nothing here
	 * makes them exclusive.
	 */
	public boolean addressIsMandatory();

    public boolean addressIsOptional();

    public boolean postCodeIsMandatory();

    public boolean postCodeIsOptional();	
	
}
