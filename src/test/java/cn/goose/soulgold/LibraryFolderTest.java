/*
 * Tests folder scanning against a fake documents provider that serves a tree from a static map,
 * while the content resolver's shadow serves each file's bytes by document Uri. The test picks the
 * tree through the scan button, then checks the result dialog, the stored platforms and the
 * remembered folder list. It then adds a file and starts a new activity to check the start-up
 * rescan toast and the new game count.
 */
package cn.goose.soulgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import app.ui.RomLibrary;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LibraryFolderTest {

    /** A documents tree as the system picker's provider serves it: docId "dir/name", null file = folder. */
    public static class Docs extends ContentProvider {
        /**
         * Keys are document ids written as paths, and a null value marks a folder. The map keeps
         * insertion order, so query returns rows in the order they were put.
         */
        static final Map<String, File> docs = new LinkedHashMap<>();

        private static String docId(Uri uri) {
            // For both .../tree/T/document/D and .../document/D/children, segment 3 is the decoded
            // document id D.
            return uri.getPathSegments().get(3);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = docId(uri);
            for (Map.Entry<String, File> d : docs.entrySet()) {
                // A children query keeps only direct children: for id "root", "root/sub" matches
                // but "root/sub/Pocket.gbc" does not, so the scanner must query sub separately to
                // reach it.
                boolean children = uri.getLastPathSegment().equals("children");
                if (children ? !d.getKey().equals(id + "/" + new File(d.getKey()).getName()) : !d.getKey().equals(id)) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    String col = projection[i];
                    File f = d.getValue();
                    // Folders report the directory MIME type and size 0, and files a generic
                    // binary type with their length; any other column gets the last name part.
                    row[i] = col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? d.getKey()
                            : col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)
                            ? (f == null ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream")
                            : col.equals(DocumentsContract.Document.COLUMN_SIZE) ? (f == null ? 0 : f.length())
                            : new File(d.getKey()).getName();
                }
                c.addRow(row);
            }
            return c;
        }

        /** Serves a file's bytes under its document Uri (a file descriptor can't be opened on this host). */
        static void put(Uri tree, String id, File f) {
            docs.put(id, f);
            // The supplier opens a fresh stream on each read, wrapping the checked exception so it
            // fits the lambda.
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, id),
                    () -> { try { return new java.io.FileInputStream(f); } catch (Exception e) { throw new RuntimeException(e); } });
        }

        /**
         * Only query is served; the remaining operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void scannedFolderIsImportedRememberedAndRescannedAtStart() throws Exception {
        // Registers the provider under the authority the tree Uri below names.
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", "root");
        Docs.docs.put("root", null);
        // Only two games are expected: this .gba and the .gbc in sub. The .sav and the .bin are
        // not added, even though the .bin carries a valid GBA header.
        Docs.put(tree, "root/Quest.gba", Kit.file("q.gba", Kit.gba("QUEST", "AQSE", 0x1000)));
        Docs.put(tree, "root/Quest.sav", Kit.file("q.sav", new byte[0x8000]));
        Docs.put(tree, "root/tiny.bin", Kit.file("t.bin", Kit.gba("TINY", "ATNE", 0x1000)));
        Docs.docs.put("root/sub", null);
        Docs.put(tree, "root/sub/Pocket.gbc", Kit.file("p.gbc", Kit.gb(true)));

        Game game = Kit.start();
        Kit.click(game.getWindow().getDecorView(), "扫描文件夹");
        Kit.answer(game, tree);
        String message = LibraryImportTest.resultMessage();
        assertEquals("新加入 2 款游戏", message);
        assertEquals("[gba, gbc]", LibraryImportTest.platforms());
        // The picked tree Uri is remembered as the only folder.
        assertEquals("[" + tree + "]", RomLibrary.loadFolders().toString());

        // Added after the first scan, so the rescan on the next start should find exactly this one
        // new game, bringing the library to 3.
        Docs.put(tree, "root/sub/Tetra.gb", Kit.file("t.gb", Kit.gb(false)));
        Game again = Kit.start();
        // The toast appears only after the start-up rescan finishes, so it is polled for.
        Kit.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("在游戏文件夹里发现 1 款新游戏，已加入游戏库", ShadowToast.getTextOfLatestToast());
        assertTrue(Kit.screen(again).contains("3 款"));
    }
}
