/*
 * Runs under Robolectric so that a real MaterialEditText can be built from the application
 * context. It checks that the email check accepts only a full address, and that EditTextValidator
 * shows the given error text on a failing field and clears it once the text passes.
 */
package com.server.auditor.ssh.client.widget.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.EmailUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextValidatorTest {

    @Test
    public void emailCheckWantsAFullAddress() {
        assertTrue(EmailUtils.isValidEmail("ann@example.com"));
        // An address with nothing after the at sign must fail, and so must an empty string.
        assertFalse(EmailUtils.isValidEmail("ann@"));
        assertFalse(EmailUtils.isValidEmail(""));
    }

    @Test
    public void validatorSetsAndClearsTheError() {
        MaterialEditText field = new MaterialEditText(RuntimeEnvironment.getApplication());
        EditTextValidator validator = new EditTextValidator(field);
        field.setText("ann@");
        assertFalse(validator.validate(R.string.error_incorrect_format, EmailUtils::isValidEmail));
        // The error must be the resolved text of the resource id passed to validate, not the id
        // itself.
        assertEquals(field.getContext().getString(R.string.error_incorrect_format), field.getError());
        field.setText("ann@example.com");
        assertTrue(validator.validate(R.string.error_incorrect_format, EmailUtils::isValidEmail));
        // A later passing validate must reset the error to null rather than leave the earlier
        // message in place.
        assertNull(field.getError());
    }
}
