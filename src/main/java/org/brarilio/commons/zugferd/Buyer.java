/*
 * Marks a trade party as the buyer and adds no members.
 */
package org.brarilio.commons.zugferd;

public class Buyer extends TradeParty
{
}
