/*
 * Adds no state to Action; only its class tells it apart from other actions.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.rules.model.action.Action;

public class SoundAction extends Action {
}
