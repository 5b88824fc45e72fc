/*
 * Builds an Invoice from a JSON document parsed with json-simple, either read from a UTF-8 file or
 * passed in as an already parsed object. toInvoice walks the top-level keys and hands each nested
 * object or array to a small converter. A converter returns null or an empty array for a missing
 * part, so absent sections leave nulls or the invoice defaults in place. Most lookups go through
 * getOne, which accepts several alternative key spellings and takes the first one present. Values
 * are cast directly, so a value of the wrong JSON type throws ClassCastException instead of being
 * skipped.
 */
package org.brarilio.commons.zugferd;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JsonToInvoice {

	private JSONObject invoiceData;
	// One Invoice per converter: each toInvoice call fills and returns this same object.
	private Invoice invoice = new Invoice();

	public JsonToInvoice (File file) throws IOException {
		String invoiceDataStr = FileUtils.readFileToString(file, "UTF-8");
		// JSONValue.parse returns null for unparsable text, and the cast throws if the top level
		// is an array or a scalar; a null invoiceData fails only later, when toInvoice reads it.
		invoiceData = (JSONObject) JSONValue.parse(invoiceDataStr);
	}
	
	public JsonToInvoice (JSONObject invoiceData) throws IOException {
		this.invoiceData = invoiceData;
	}
	
	// An empty or missing string gives null. Otherwise the text must start with the year-month-day
	// pattern, and the lenient default of SimpleDateFormat rolls out-of-range fields over instead
	// of failing. A new formatter is made on every call because SimpleDateFormat is not
	// thread-safe.
	public static Date toDate (String str) throws ParseException {
		if ((str == null) || (str.isEmpty())) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.parse(str);
	}

	// Don't use fixed key.
	// Use multiple possible keys. Improves error resistance.
    // Return the value of the first matching key.
	private Object getOne(JSONObject data, String ... keys) {
		// Keys are tried in the given order and the first non-null value wins, so a key present
		// with JSON null counts as absent. For {"line1": "A"}, the street1 lookup finds nothing
		// under street1 and returns "A".
		for (int i = 0; i < keys.length; i++) {
			Object o = data.get(keys[i]);
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	private Address toAddress (JSONObject data) {
		if (data == null) {
			return null;
		}
		Address addr = new Address();
		if (data != null) {
			addr.setStreet1 ( (String) getOne (data, "street1", "line1", "street"));
			addr.setStreet2 ( (String) getOne (data, "street2", "line2"));
			addr.setZip     ( (String) getOne (data, "postCode", "zip"));
			addr.setCity    ( (String) getOne (data, "city", "location"));
			// Only countryCode is accepted for the country.
			addr.setCountry ( (String) getOne (data, "countryCode"));
		}
		return addr;
	}

	private Contact toContact (JSONObject data) {
		if (data == null) {
			return null;
		}
		Contact contact = new Contact();
		if (data != null) {
			contact.setName  ( (String) getOne (data, "name"));
			contact.setEmail ( (String) getOne (data, "email"));
			contact.setPhone ((String)  getOne (data, "phone"));
		}
		return contact;
	}

	private TradeParty toTradeParty (TradeParty tradeParty, JSONObject data) {
        // Fills the passed party in place and returns it, so toSeller and toBuyer can share this
        // code for their own types; these keys are read directly, with no alternative spellings.
        tradeParty.setName  ( (String)  data.get("name"));
        tradeParty.setTaxId ( (String)  data.get("taxId"));
        tradeParty.setVatId ( (String)  data.get("vatId"));
        tradeParty.setAddress ( toAddress ( (JSONObject) data.get("address")));
        tradeParty.setContact ( toContact ( (JSONObject) data.get("contact")));
        tradeParty.setLogoData( (String) data.get("logoData"));
        return tradeParty;
	}

	private Seller toSeller (JSONObject data) {
		if (data == null) {
			return null;
		}
		Seller seller = new Seller();
		toTradeParty (seller, data);
		return seller;
	}

	private Buyer toBuyer (JSONObject data) {
		if (data == null) {
			return null;
		}
		Buyer buyer = new Buyer();
		toTradeParty (buyer, data);
		return buyer;
	}

	private Payment toPayment (JSONObject data) {
		if (data == null) {
			return null;
		}
		Payment payment = new Payment();
        payment.setIban  ( (String)  getOne(data, "iban"));
        payment.setBic   ( (String)  getOne(data, "bic"));
        payment.setAccountName ((String) getOne (data, "accountName"));
        payment.setTerms ( (String)  getOne (data, "terms"));
        payment.setMandate ( (String) getOne (data, "mandate"));
        payment.setReference ( (String) getOne (data, "reference"));
        payment.setInformation ( (String) getOne (data, "information"));
        return payment;
	}

	private Product toProduct (JSONObject data) {
		if (data == null) {
			return null;
		}
		Product product = new Product();
        product.setUnit ( (String)  getOne (data, "unit", "unitCode"));
        product.setName ( (String)  getOne (data, "name"));
        product.setDescription ( (String)  getOne (data, "description"));
        // vatRate is required: a missing value makes the unboxing throw NullPointerException. Any
        // JSON number, integer or decimal, is accepted through Number.
        product.setVatRate ( ((Number) getOne (data, "vatRate")).doubleValue());
        // sellerId wins over sellerAssignedId, which wins over a plain id.
        product.setSellerAssignedId ( (String) getOne (data, "sellerId", "sellerAssignedId", "id"));
        product.setBuyerAssignedId ( (String) getOne (data, "buyerId", "buyerAssignedId"));
        // Runs after the lookups, so when both unit and unitCode are missing the unit falls back
        // to the piece code.
        if (product.getUnit() == null) {
            product.setUnit(UnitCode.PIECE.getCode());
        }
        return product;
	}

	private Item toItem (JSONObject data) {
		if (data == null) {
			return null;
		}
		Item item = new Item();
		// Product fields are read from the same object as the item fields, so one JSON line holds
		// both.
		item.setProduct (toProduct(data));
        // The price (unitPrice first, then price) and the quantity must be present numbers, or the
        // unboxing throws.
        item.setPrice    ( ((Number) getOne (data, "unitPrice", "price")).doubleValue());
        item.setQuantity ( ((Number) getOne (data, "quantity")).doubleValue());
        item.addNote ((String) getOne (data, "note"));
        Object orderLineId = getOne (data, "orderLineId", "orderPosition");
        // json-simple parses integers as Long, so a numeric position 3 becomes the string "3" and
        // a decimal 3.0 becomes "3.0"; a string passes through unchanged.
        if (orderLineId != null) {
            orderLineId = "" + orderLineId;
        }
        item.setOrderLineId ( (String)
                orderLineId
        );
		return item;
	}

	// Use a JSON array as input of items.
	private Item[] toItems (JSONArray arr) {
		// A missing items array gives an empty array, which setItems turns into an empty item
		// list.
		if (arr == null) {
			return new Item[0];
		}
		List<Item> items = new ArrayList<Item>();
		for (Object o : arr) {
			// Each element must be a JSON object; a null element adds a null item, because toItem
			// returns null for it.
			items.add(toItem ( (JSONObject) o));
		}
		return items.toArray(new Item[items.size()]);
	}

	private Note toNote (Object o) {
	    if (o == null) {
	        return null;
	    }
	    Note note = new Note();
	    // A value that is neither a string nor an object gives a Note with no content set.
	    if (o instanceof String) {
	        note.setContent( (String) o);
	    } else if (o instanceof JSONObject) {
	        JSONObject jo = (JSONObject) o;
	        note.setContent( (String) getOne (jo, "content"));
            note.setSubjectCode ( (String) getOne (jo, "subjectCode"));
	    }
	    return note;
	}
	
	// A note can be a single JSON string like: "Note 1"
	// Or an object like: { "subjectCode": "GEN", "content": "Note 1" }
	// Or an array of JSON single strings or objects.
	private Note[] toNotes (Object o) {
	    // A missing value gives an empty array, so setNotes clears any earlier notes.
	    if (o == null) {
	        return new Note[0];
	    }
	    List<Note> notes = new ArrayList<Note>();
	    if (o instanceof JSONArray) {
	        for (Object ao : (JSONArray) o) {
	            notes.add(toNote(ao));
	        }
	    } else {
	        notes.add(toNote(o));
	    }
	    return notes.toArray(new Note[notes.size()]);
	}
	
	private Labels toLabels (JSONObject obj) {
	    if (obj == null) {
	        return null;
	    }
	    Labels labels = new Labels();
	    for (Object k : obj.keySet()) {
	        Object v = obj.get(k);
	        // Only string-to-string pairs are copied; numbers, booleans and nested objects are
	        // dropped without error.
	        if (k instanceof String && v instanceof String) {
	            labels.put( (String) k, (String) v);
	        }
	    }
	    return labels;
	}
	
	private FileAttachment toAttachment (JSONObject data) {
        if (data == null) {
            return null;
        }
        String id = (String) getOne (data, "id");
        String filename = (String) getOne (data, "filename", "name");
        String mimetype = (String) getOne (data, "mimetype", "mime", "type");
        String description = (String) getOne (data, "description");
        String relation = (String) getOne (data, "relation", "relationship");
        // The payload may sit under base64 or data. It must be present, because decoding null
        // throws, and invalid Base64 throws IllegalArgumentException.
        String base64 = (String) getOne (data, "base64", "data");

        byte[] content = Base64.getDecoder().decode(base64);
        FileAttachment fa = new FileAttachment(filename, mimetype, content);
        fa.setId(id);
        fa.setDescription(description);
        fa.setRelationship(relation);
        
        return fa;
	}
	
	private FileAttachment[] toAttachments (JSONArray arr) {
        if (arr == null) {
            return new FileAttachment[0];
        }
        List<FileAttachment> items = new ArrayList<FileAttachment>();
        for (Object o : arr) {
            items.add(toAttachment ( (JSONObject) o));
        }
        return items.toArray(new FileAttachment[items.size()]);
	}

	public Invoice toInvoice() throws Exception {
		// number and logoData are read directly; the references below go through getOne, so
		// purchaseOrderReference also fills the buyer order reference.
		invoice.setNumber ( (String) invoiceData.get ("number"));
		invoice.setLogoData ( (String) invoiceData.get ("logoData"));
		invoice.setBuyerReference ( (String) getOne (invoiceData, "buyerReference"));
        invoice.setProjectReference ( (String) getOne (invoiceData, "projectReference"));
        invoice.setContractReference ( (String) getOne (invoiceData, "contractReference"));
        invoice.setBuyerOrderReference ( (String) getOne (invoiceData, "buyerOrderReference", "purchaseOrderReference"));
        invoice.setSellerOrderReference ( (String) getOne (invoiceData, "sellerOrderReference"));
        invoice.setInvoiceReference ( (String) getOne (invoiceData, "invoiceReference"));
        invoice.setInvoiceReferenceIssueDate (
                toDate ( (String) invoiceData.get ("invoiceReferenceIssueDate"))
        );
		invoice.setIssueDate ( toDate ( (String) invoiceData.get ("issueDate")));
		invoice.setDueDate   ( toDate ( (String) invoiceData.get ("dueDate")));
		invoice.setDeliveryDate ( toDate ( (String) invoiceData.get ("deliveryDate")));
		invoice.setBillingPeriodStart ( toDate ( (String) invoiceData.get ("billingPeriodStart")));
		invoice.setBillingPeriodEnd   ( toDate ( (String) invoiceData.get ("billingPeriodEnd")));
		invoice.setSeller  ( toSeller ( (JSONObject) invoiceData.get("seller")));
		invoice.setBuyer   ( toBuyer ( (JSONObject) invoiceData.get("buyer")));
		// A missing payment section replaces the invoice's default Payment with null.
		invoice.setPayment ( toPayment ( (JSONObject) invoiceData.get("payment")));
		invoice.setItems   ( toItems ( (JSONArray) invoiceData.get("items")));
		JSONObject totals = (JSONObject) invoiceData.get ("totals");
		if (totals != null) {
            // The casts select the Number overloads, which accept null for an absent total and
            // otherwise convert through doubleValue; without a totals object, both totals keep
            // their earlier values.
            invoice.setTotalPrepaidAmount ( (Number) totals.get("paidAmount"));
            invoice.setTotalRoundingAmount ( (Number) totals.get ("roundingAmount"));
		}
        // Both notes and note are accepted; notes wins when both are present.
        invoice.setNotes(toNotes(getOne (invoiceData, "notes", "note")));
        // A missing labels object passes null, which setLabels turns into an empty Labels.
        invoice.setLabels(toLabels((JSONObject) getOne (invoiceData, "labels")));
        // Attachments are appended rather than replaced, so a second toInvoice call on the same
        // converter adds them again, while items and notes are reset.
        for (FileAttachment fa : toAttachments((JSONArray) getOne (invoiceData, "additionalReferencedDocuments", "additionalReferencedFiles"))) {
            invoice.addAdditionalReferencedFile(fa);
        }
        // Four spellings are tried in order; if none is present, null is passed to forName.
        String fileEmbedMode = (String) getOne (invoiceData, "additionalFileEmbedMode", "additionalFilesEmbedMode", "additionalDocumentEmbedMode", "additionalDocumentsEmbedMode");
        invoice.setAdditionalFileEmbedMode (AdditionalFileEmbedMode.forName(fileEmbedMode));
		return invoice;
	}

}
