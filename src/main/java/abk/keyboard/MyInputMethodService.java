package abk.keyboard;

import android.inputmethodservice.InputMethodService;

public class MyInputMethodService extends InputMethodService {
    static boolean isTutorialMode = false;
}
