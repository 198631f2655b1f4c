/*
 * Pins down the string helpers in ValueUtil. toValue replaces null with "None", and
 * getErrorMessage returns the localized message, falling back to getMessage only when that is
 * null. combineFaults joins those messages for either a list or an array. The exceptions are
 * Mockito mocks so that each message source can be set on its own.
 */
package com.vmware.srm.vrops.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * A test class containing functionality for value util.
 */
public class ValueUtilTest {
   @Test
   public void toValueTest() {
      Assert.assertEquals("None", ValueUtil.toValue(null));

      String testString = "testString";
      Assert.assertEquals(testString, ValueUtil.toValue(testString));
   }

   @Test
   public void getErrorMessageTest() {
      String localizedMessage = "localizedMessage";
      String nonLocalizedMessage = "nonLocalizedMessage";

      Exception exceptionNonLocalized = Mockito.mock(Exception.class);
      // A null localized message forces the fallback, so the result must equal the getMessage
      // stub.
      Mockito.when(exceptionNonLocalized.getLocalizedMessage()).thenReturn(null);
      Mockito.when(exceptionNonLocalized.getMessage()).thenReturn(nonLocalizedMessage);

      Exception exceptionLocalized = Mockito.mock(Exception.class);
      // getMessage is left unstubbed here, so getting localizedMessage back shows that the
      // localized text wins.
      Mockito.when(exceptionLocalized.getLocalizedMessage()).thenReturn(localizedMessage);

      Assert.assertEquals(nonLocalizedMessage, ValueUtil.getErrorMessage(exceptionNonLocalized));
      Assert.assertEquals(localizedMessage, ValueUtil.getErrorMessage(exceptionLocalized));
   }

   @Test
   public void combineFaultsTest() {
      String msg1 = "msg1";
      String msg2 = "msg2";

      Exception ex1 = Mockito.mock(Exception.class);
      Mockito.when(ex1.getLocalizedMessage()).thenReturn(null);
      Mockito.when(ex1.getMessage()).thenReturn(msg1);

      Exception ex2 = Mockito.mock(Exception.class);
      Mockito.when(ex2.getLocalizedMessage()).thenReturn(msg2);

      // Messages keep list order, using the first exception's fallback and the second one's
      // localized text, which gives "msg1, msg2".
      Assert.assertEquals(msg1 + Constants.SEPARATOR + msg2, ValueUtil.combineFaults(Arrays.asList(ex1, ex2)));
      // A single element yields its message with no trailing separator.
      Assert.assertEquals(msg1, ValueUtil.combineFaults(Collections.singletonList(ex1)));

      List<Exception> nullList = null;
      // A null collection yields "None" instead of throwing.
      Assert.assertEquals("None", ValueUtil.combineFaults(nullList));
   }

   @Test
   public void combineFaultsTestArr() {
      String msg1 = "msg1";
      String msg2 = "msg2";

      Exception ex1 = Mockito.mock(Exception.class);
      Mockito.when(ex1.getLocalizedMessage()).thenReturn(null);
      Mockito.when(ex1.getMessage()).thenReturn(msg1);

      Exception ex2 = Mockito.mock(Exception.class);
      Mockito.when(ex2.getLocalizedMessage()).thenReturn(msg2);

      // The array version must give the same result as the list version in each case.
      Assert.assertEquals(msg1 + Constants.SEPARATOR + msg2, ValueUtil.combineFaults(new Exception[] {ex1, ex2}));
      Assert.assertEquals(msg1, ValueUtil.combineFaults(new Exception[] {ex1}));

      Exception[] nullArr = null;
      Assert.assertEquals("None", ValueUtil.combineFaults(nullArr));
   }
}
