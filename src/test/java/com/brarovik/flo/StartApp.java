/*
 * Runs the app under Robolectric as a scripted session and prints the driver's state after launch
 * and after every step. The storage folder is handed to AppDriver before the driver is built and
 * launched. Steps from the file come first, then the semicolon-separated ones from the property.
 */
package com.brarovik.flo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): launches the launcher activity under Robolectric and performs
 * the steps given in -Dsteps="a; b; ..." or in the file -DstepsFile=F, one a line, printing the
 * screen's state after each. External storage is the folder -Dstorage=DIR, screenshots go to -Dshots=DIR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        storage.mkdirs();
        AppDriver.storage(storage);
        List<String> steps = new ArrayList<>();
        // Both sources can be given at once, and file lines run before property steps.
        if (System.getProperty("stepsFile") != null)
            steps.addAll(Files.readAllLines(new File(System.getProperty("stepsFile")).toPath()));
        if (System.getProperty("steps") != null)
            steps.addAll(Arrays.asList(System.getProperty("steps").split(";")));
        AppDriver driver = new AppDriver(new File(System.getProperty("shots", "target/shots")).getAbsoluteFile());
        driver.launch();
        System.out.println("[start] " + driver.state());
        for (String step : steps) {
            // Splitting on ";" leaves surrounding spaces, so the test compares against the trimmed
            // step. Blank entries and entries like " # note" are skipped without reaching the
            // driver.
            if (step.trim().isEmpty() || step.trim().startsWith("#"))
                continue;
            driver.step(step);
            // Only the step "items" adds the driver's item list to the printed state.
            System.out.println("[" + step.trim() + "] " + driver.state()
                    + ("items".equals(step.trim()) ? " items=" + driver.items() : ""));
        }
    }
}
