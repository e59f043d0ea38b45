// Rewrites an AAR built on the old Android support library to AndroidX with Jetifier (the served
// jetifier-processor), in place. Run by the pom (maven-antrun-plugin, phase initialize) as a
// single-file Java program: java -cp <jetifier-processor and its dependencies> tools/Jetify.java AAR...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        for (String arg : args) {
            File in = new File(arg), out = new File(arg + ".jetified");
            processor.transform2(Set.of(new FileMapping(in, out)), true, true);
            if (out.exists()) Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
