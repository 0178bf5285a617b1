/*
 * Extends BaseGDPRFragment and adds nothing, so only the base class behaviour applies.
 */
package ro.daldalio.virtualcard.offline.gdpr;

public class NotificationsFragment extends BaseGDPRFragment {
}
