/*
 * Holds one product's SKU, title, price and description as strings. They are set once in the
 * constructor and read back through getters. Nothing here parses the price or checks for null.
 */
package find.my.phone.by.clapping.billing;

/**
 * One product as the store shows it.
 */
public class PurchaseData {
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    public PurchaseData(String sku, String title, String price, String description) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
