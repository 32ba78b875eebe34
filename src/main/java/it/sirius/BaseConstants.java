package it.sirius;

/**
 * costanti di base del protocollo seriale.
 * 
 */
public class BaseConstants {
	//stati della macchina di ricezione dei pacchetti
	public enum ReceiveStatus { WAIT_CMD, WAIT_LEN, WAIT_DATA, WAIT_CHKSUM, WAIT_FREE }
}
