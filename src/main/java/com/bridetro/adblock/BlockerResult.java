/*
 * Plain result holder returned by Engine's native match call.
 */
package com.bridetro.adblock;

public class BlockerResult {
    public boolean important;
    public String redirect;
    public boolean exception;
    public boolean matched;
}
