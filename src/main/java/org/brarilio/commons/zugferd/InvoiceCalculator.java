/*
 * Computes invoice totals once, in the constructor: each line's net amount from LineCalculator is
 * summed and grouped by VAT rate, document allowances and charges are added to or subtracted from
 * the basis of their rate, and the VAT per rate is derived from that basis. The getters then
 * combine these figures into tax basis, tax total, grand total and due total, each at two decimal
 * places. Allowance and charge sums are recomputed from the invoice on every call.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Calculates the totals of an invoice as EN 16931 does: amounts rounded to two places, half up.
 * The document level allowances and charges are given per VAT rate; a rate of null means all rates.
 */
public class InvoiceCalculator {
    private Invoice    invoice;
    /**
     * Scale 2 from the start, so the sum keeps two places even with no items.
     */
    private BigDecimal total = BigDecimal.ZERO.setScale(2);
    /**
     * TreeMap compares keys with compareTo, so rates 19.0 and 19.00 land on the same entry and
     * rates come out in ascending order.
     */
    private Map<BigDecimal, VatAmount> vatPercentAmountMap = new TreeMap<>();

    public InvoiceCalculator(Invoice invoice) {
        this.invoice = invoice;

        Map<BigDecimal, BigDecimal> basisMap = new TreeMap<>();
        Map<BigDecimal, String> categoryMap = new TreeMap<>();
        for (Item item : invoice.getItems()) {
            BigDecimal lineTotal = new LineCalculator(item).getItemTotalNetAmount();
            BigDecimal rate = item.getProduct().getVatRate();
            total = total.add(lineTotal);
            basisMap.merge(rate, lineTotal, BigDecimal::add);
            categoryMap.putIfAbsent(rate, item.getProduct().getTaxCategoryCode());
        }
        for (AllowanceCharge ac : getAllowancesCharges()) {
            BigDecimal rate = ac.getTaxPercent();
            BigDecimal amount = round(ac.getAbsoluteValue());
            // Allowances lower the basis, charges raise it: an allowance of 10 at rate 19 turns a
            // basis of 100.00 into 90.00.
            basisMap.merge(rate, ac.isCharge() ? amount : amount.negate(), BigDecimal::add);
            // putIfAbsent keeps the category from the first line of a rate; an allowance or charge
            // only sets it for a rate that no line has.
            categoryMap.putIfAbsent(rate, TaxCategoryCodeTypeConstants.forVatRate(rate));
        }
        for (BigDecimal rate : basisMap.keySet()) {
            BigDecimal basis = basisMap.get(rate);
            // Example: basis 110.00 at rate 19.0 gives 2090.000 / 100 = 20.90000, rounded to
            // 20.90.
            BigDecimal vat = round(basis.multiply(rate).divide(BigDecimal.valueOf(100)));
            vatPercentAmountMap.put(rate, new VatAmount(basis, vat, categoryMap.get(rate)));
        }
    }

    private static BigDecimal round(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private List<AllowanceCharge> getAllowancesCharges() {
        List<AllowanceCharge> list = new ArrayList<>();
        if (invoice.getAllowances() != null) {
            list.addAll(List.of(invoice.getAllowances()));
        }
        if (invoice.getCharges() != null) {
            list.addAll(List.of(invoice.getCharges()));
        }
        return list;
    }

    private List<AllowanceCharge> getForPercent(boolean charges, BigDecimal percent) {
        List<AllowanceCharge> list = new ArrayList<>();
        for (AllowanceCharge ac : getAllowancesCharges()) {
            // A null percent matches every rate; otherwise compareTo ignores scale, so 19 finds
            // 19.0.
            if (ac.isCharge() == charges && (percent == null || percent.compareTo(ac.getTaxPercent()) == 0)) {
                list.add(ac);
            }
        }
        return list;
    }

    private BigDecimal sum(List<AllowanceCharge> list) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (AllowanceCharge ac : list) {
            sum = sum.add(round(ac.getAbsoluteValue()));
        }
        return sum;
    }

    private String reasons(List<AllowanceCharge> list) {
        List<String> reasons = new ArrayList<>();
        for (AllowanceCharge ac : list) {
            if (ac.getReason() != null) {
                reasons.add(ac.getReason());
            }
        }
        // Null when no entry has a reason, else the reasons joined with comma and space.
        return reasons.isEmpty() ? null : String.join(", ", reasons);
    }

    public Map<BigDecimal, VatAmount> getVatPercentAmountMap() {
        return vatPercentAmountMap;
    }

    public BigDecimal getChargesForPercent(BigDecimal percent) {
        return sum(getForPercent(true, percent));
    }

    public String getChargeReasonForPercent(BigDecimal percent) {
        return reasons(getForPercent(true, percent));
    }

    public BigDecimal getAllowancesForPercent(BigDecimal percent) {
        return sum(getForPercent(false, percent));
    }

    public String getAllowanceReasonForPercent(BigDecimal percent) {
        return reasons(getForPercent(false, percent));
    }

    // Sum of the line net amounts.
    public BigDecimal getTotal() {
        return total;
    }

    /**
     * A null percent takes every rate, so this is the line total plus all charges minus all
     * allowances.
     */
    public BigDecimal getTaxBasis() {
        return total.add(getChargesForPercent(null)).subtract(getAllowancesForPercent(null));
    }

    public BigDecimal getTaxTotal() {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (VatAmount amount : vatPercentAmountMap.values()) {
            sum = sum.add(amount.getCalculated());
        }
        return sum;
    }

    public BigDecimal getGrandTotal() {
        return getTaxBasis().add(getTaxTotal());
    }

    public BigDecimal getPrepaidTotal() {
        BigDecimal prepaid = invoice.getTotalPrepaidAmount();
        return prepaid == null ? BigDecimal.ZERO.setScale(2) : round(prepaid);
    }

    public BigDecimal getRoundingTotal() {
        BigDecimal rounding = invoice.getTotalRoundingAmount();
        return rounding == null ? BigDecimal.ZERO.setScale(2) : round(rounding);
    }

    /**
     * Example: grand total 130.90, prepaid 30.00 and rounding 0.10 give 101.00.
     */
    public BigDecimal getDueTotal() {
        return getGrandTotal().subtract(getPrepaidTotal()).add(getRoundingTotal());
    }
}
