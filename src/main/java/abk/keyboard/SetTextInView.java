/*
 * Bundles text for the view with the active application's package name and a flag for whether the
 * default action should run.
 */
package abk.keyboard;

class SetTextInView {
    public boolean flag_do_default_action;
    public CharSequence text;
    public String active_application_package_name;

    public SetTextInView(boolean flag_do_default_action, CharSequence text, String active_application_package_name) {
        this.flag_do_default_action = flag_do_default_action;
        this.text = text;
        this.active_application_package_name = active_application_package_name;
    }
}
