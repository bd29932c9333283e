/*
 * Keeps the dashboard's three-tab bottom bar in step with the current selection and tells the web
 * content which tab was chosen. It writes straight into the view fields of the DashBoardActivity
 * it is given, so those views must exist before any method here runs. Each select method restyles
 * all three tabs at once. The chosen tab gets its selected icon, a white background and a label in
 * the header background colour, while the other two get deselected icons, header-coloured
 * backgrounds and white labels. selectTab also notifies the WebViewBridge; showHomeTab and
 * selectHomeTab change only the bar.
 */
package garritra.com.osiris.config;

import androidx.core.content.ContextCompat;

import garritra.com.osiris.R;
import garritra.com.osiris.activity.DashBoardActivity;

public class TabHighlighter {
    /**
     * The activity whose public bottom-bar icons, containers, labels and betslip badge are
     * restyled by every select method.
     */
    private final DashBoardActivity activity;
    /**
     * Receives one notification per selectTab call, after the bar has been restyled.
     */
    private final WebViewBridge webController;

    public TabHighlighter(DashBoardActivity activity, WebViewBridge webController) {
        this.activity = activity;
        this.webController = webController;
    }

    /**
     * Betslip is the only selection that shows the selected badge drawable with white badge text.
     * The home and my-bets selections use the deselected badge with colorPrimaryDark text.
     */
    private void selectBetslipTab() {

        activity.homeNavIcon.setImageResource(R.drawable.bottom_bar_home_ic_deselected_svg);
        activity.betslipNavIcon.setImageResource(R.drawable.bottom_bar_betslip_ic_selected_svg);
        activity.myBetsNavIcon.setImageResource(R.drawable.bottom_bar_mybets_ic_deselected_svg);

        activity.homeNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.betslipNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        activity.myBetsNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));

        activity.homeNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.myBetsNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipCount.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipCount.setBackground(ContextCompat.getDrawable(activity, R.drawable.bottom_bar_betslipnotification_ic_selected_svg));

    }

    private void selectMyBetsTab() {
        activity.homeNavIcon.setImageResource(R.drawable.bottom_bar_home_ic_deselected_svg);
        activity.betslipNavIcon.setImageResource(R.drawable.bottom_bar_betslip_ic_deselected_svg);
        activity.myBetsNavIcon.setImageResource(R.drawable.bottom_bar_mybets_ic_selected_svg);

        activity.homeNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.betslipNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.myBetsNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

        activity.homeNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.myBetsNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.betslipCount.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        activity.betslipCount.setBackground(ContextCompat.getDrawable(activity, R.drawable.bottom_bar_betslipnotification_ic_deselected_svg));

    }

    /**
     * Same result as selectHomeTab; the bridge is not notified.
     */
    public void showHomeTab() {
        selectHomeTab();
    }

    public void selectHomeTab() {

        activity.homeNavIcon.setImageResource(R.drawable.bottom_bar_home_ic_selected_svg);
        activity.betslipNavIcon.setImageResource(R.drawable.bottom_bar_betslip_ic_deselected_svg);
        activity.myBetsNavIcon.setImageResource(R.drawable.bottom_bar_mybets_ic_deselected_svg);


        activity.homeNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.myBetsNav.setBackgroundColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));

        activity.homeNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.dashboard_header_background));
        activity.betslipNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.myBetsNavLabel.setTextColor(ContextCompat.getColor(activity, R.color.white));
        activity.betslipCount.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        activity.betslipCount.setBackground(ContextCompat.getDrawable(activity, R.drawable.bottom_bar_betslipnotification_ic_deselected_svg));

    }

    /**
     * Maps 1 to home, 2 to betslip and 3 to my bets, restyling the bar before notifying the
     * bridge. Any other id changes nothing and sends no notification.
     */
    public void selectTab(int tabID) {
        switch (tabID) {
            case 1:
                selectHomeTab();
                webController.notifyHomeClicked();
                break;
            case 2:
                selectBetslipTab();
                webController.notifyBetslipClicked();
                break;
            case 3:
                selectMyBetsTab();
                webController.notifyMyBetsClicked();
                break;
        }
    }
}
