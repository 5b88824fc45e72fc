/*
 * Seller party: inherits every field of TradeParty and adds nothing.
 */
package org.brarilio.commons.zugferd;

public class Seller extends TradeParty
{
}
