/*
 * Empty view model that the settings fragment obtains for itself.
 */
package jp.zallalix.android.ideamemo;

import androidx.lifecycle.ViewModel;

public class MySettingsViewModel extends ViewModel {
}
