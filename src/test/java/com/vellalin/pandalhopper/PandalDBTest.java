package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PandalDBTest {
    @Test
    public void firstStartReadsBuiltInData() {
        PandalDB.createInstance(RuntimeEnvironment.getApplication());
        PandalDB.getInstance().init();

        Set<String> names = new TreeSet<>();
        for (Pandal pandal : PandalDB.getInstance().getPandals())
            names.add(pandal.name);
        assertEquals(new TreeSet<>(Arrays.asList("Bagbazar Sarbojanin", "Kumartuli Park", "Md Ali Park", "Santosh Mitra Square")), names);
    }
}
