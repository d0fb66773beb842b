/*
 * Callback interface with one method, OnAccept, signalling acceptance.
 */
package find.my.phone.by.clapping.privacy;

public interface OnPrivacy {
    public void OnAccept();
}
