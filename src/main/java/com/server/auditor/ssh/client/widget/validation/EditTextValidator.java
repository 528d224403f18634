package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;

public class EditTextValidator {

    public interface Check {
        boolean isValid(String text);
    }

    private final MaterialEditText editText;

    public EditTextValidator(MaterialEditText editText) {
        this.editText = editText;
    }

    /**
     * Shows the error under the field when the check fails and clears it when it passes.
     */
    public boolean validate(int errorResId, Check check) {
        boolean isValid = check.isValid(editText.getText().toString());
        editText.setError(isValid ? null : editText.getContext().getString(errorResId));
        return isValid;
    }
}
