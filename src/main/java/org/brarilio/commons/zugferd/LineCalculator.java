package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calculates an invoice line: the gross unit price, the net unit price after the item's
 * allowances and charges, and the line's net total (net price * quantity / basis quantity).
 */
public class LineCalculator {
    private BigDecimal priceGross;
    private BigDecimal price;
    private BigDecimal itemTotalNetAmount;

    public LineCalculator(Item item) {
        priceGross = item.getPrice();
        price = priceGross;
        if (item.getItemAllowances() != null) {
            for (Allowance allowance : item.getItemAllowances()) {
                // Allowances and charges change the unit price; nothing is rounded until the line
                // total.
                price = price.subtract(allowance.getTotalAmount(item));
            }
        }
        if (item.getItemCharges() != null) {
            for (Charge charge : item.getItemCharges()) {
                price = price.add(charge.getTotalAmount(item));
            }
        }
        // Example: price 10.00, an allowance amount of 1.50, quantity 3 and basis 1 give 25.50. A
        // zero basis quantity throws ArithmeticException.
        itemTotalNetAmount = price.multiply(item.getQuantity())
                .divide(item.getBasisQuantity(), 2, RoundingMode.HALF_UP);
    }

    public BigDecimal getPriceGross() {
        return priceGross;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getItemTotalNetAmount() {
        return itemTotalNetAmount;
    }
}
