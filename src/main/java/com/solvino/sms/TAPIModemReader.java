package com.solvino.sms;

import java.io.Reader;

/** The brief for this was to provide a TAPI layer modem that could be used by the TAPI object
 * No data signals should be provided, otherwise what's the point?
 */
public abstract class TAPIModemReader extends Reader {

}
