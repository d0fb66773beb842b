package find.my.phone.by.clapping.billing;

/**
 * Gives the screens access to the activity's billing manager.
 */
public interface BillingProvider {
    BillingManager getBillingManager();
}
