package kd.ebg.receipt;

/** A class of the receipt application, for the form check. */
public class ReceiptService {
}
