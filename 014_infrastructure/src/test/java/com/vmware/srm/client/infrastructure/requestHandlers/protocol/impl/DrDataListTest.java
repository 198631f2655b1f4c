/*
 * Checks that a DrDataList inside a response serializes with an @type field naming the list class
 * and each element's class, and that this JSON reads back through DrData as the same list.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.util.Arrays;

import org.junit.Test;

public class DrDataListTest {

   @Test
   public void listTravelsAsTypedObjectWithData() throws Exception {
      String json = new String(SerializationUtil.toByteArray(DrResponseImpl.create(
            new DrDataList<>(Arrays.asList(new StringDrData("a"))))), "UTF-8");
      assertEquals("{\"data\":{\"@type\":\"" + DrDataList.class.getName() + "\",\"data\":[{\"@type\":\""
            + StringDrData.class.getName() + "\",\"value\":\"a\"}]}}", json);
      // The substring drops the 8 characters of the prefix {"data": and the final closing brace,
      // which leaves only the typed list object to deserialize as a DrData.
      DrDataList<?> list = (DrDataList<?>) SerializationUtil.getMapper()
            .readValue(json.substring(8, json.length() - 1), DrData.class);
      assertEquals("a", ((StringDrData) list.get(0)).getValue());
   }
}
