// Stand-in for the form platform: the buttons a message box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
