package app.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JDialog;
import org.junit.Test;

public class PagesTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        onEdt(() -> { BufferHandler.showDialog(null); return null; });
        onEdt(() -> { BufferHandler.getGroupField().setText("Pages~0");
            BufferHandler.getUrlField().setText(" http://localhost/pages/apple-pie.html ");
            BufferHandler.download(); return null; });
        Thread.sleep(8000);
        System.out.println("LOG " + onEdt(() -> StatusLog.getLogPane().getText()));
        DocumentSettings d = ResultManager.loadResult(new StringBuilder("Pages~0"), false, -1, true).getEntry(new StringBuilder("http://localhost/pages/apple-pie.html"));
        System.out.println("PATH " + d.getFilePath() + " | " + ResultTable.getPathOf(d));
        Files.walk(new File(System.getProperty("user.home")).toPath()).forEach(System.out::println);
    }
}
