package com.talnolix.ivrjack.ru01;

/**
 * Reader states reported to IvrJackAdapter.onStatusChange.
 */
public enum IvrJackStatus {
	ijsDetecting, ijsRecognized, ijsUnRecognized, ijsPlugout
}
