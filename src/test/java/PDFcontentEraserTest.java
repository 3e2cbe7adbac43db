/*
 * Tests a PDF content eraser by building small PDFs in a temporary folder with pdf(), running
 * PDFcontentEraser.main with an input path and option flags, then reloading the result and
 * comparing raw content streams byte for byte. Without -o, the result is read from in_out.pdf
 * beside in.pdf. The tests cover erasing characters (-c), pictures (-p), graphics (-g) and
 * shadings (-h), keeping a page range (-s, -e), choosing an output path (-o), and printing usage
 * for bad arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFcontentEraserTest {

	/**
	 * Sets a blue fill colour, then fills a 100 by 100 square at 200,600; erasing characters or
	 * shadings must leave it untouched.
	 */
	private static final String RECT = "0 0 1 rg\n200 600 100 100 re\nf\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// in.pdf: one page a content; each page draws /Im1 and /Fm1 by name, the form /Im1, and both can show /F1; /Fm2 has the form's content and no resources of its own
	private File pdf(String form, String... pages) throws IOException {
		// The name is fixed, so each call overwrites the previous in.pdf.
		File file = new File(tmp.getRoot(), "in.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject img = LosslessFactory.createFromImage(doc, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
			// ISO-8859-1 maps each char to one byte, so operators land in the stream exactly as
			// written; content() reads them back with the same charset, so the comparisons stay
			// exact.
			PDFormXObject fm = new PDFormXObject(new PDStream(doc, new ByteArrayInputStream(form.getBytes("ISO-8859-1"))));
			fm.setResources(new PDResources());
			PDResources res = new PDResources();
			for (PDResources r : Arrays.asList(res, fm.getResources())) {
				r.put(COSName.getPDFName("F1"), PDType1Font.HELVETICA);
				r.put(COSName.getPDFName("Im1"), img);
			}
			res.put(COSName.getPDFName("Fm1"), fm);
			res.put(COSName.getPDFName("Fm2"), new PDFormXObject(new PDStream(doc, new ByteArrayInputStream(form.getBytes("ISO-8859-1")))));
			for (String content : pages) {
				PDPage page = new PDPage();
				// Every page shares the one res dictionary, so all pages see the same F1, Im1, Fm1
				// and Fm2.
				page.setResources(res);
				page.setContents(new PDStream(doc, new ByteArrayInputStream(content.getBytes("ISO-8859-1"))));
				doc.addPage(page);
			}
			doc.save(file);
		}
		return file;
	}

	private static String content(PDContentStream stream) throws IOException {
		return IOUtils.toString(stream.getContents(), "ISO-8859-1");
	}

	/**
	 * Reads in_out.pdf, the output name used when no -o is given; the caller must close the
	 * returned document.
	 */
	private PDDocument erase(String option, String form, String page) throws IOException {
		PDFcontentEraser.main(new String[] {"-i", pdf(form, page).getPath(), option});
		return PDDocument.load(new File(tmp.getRoot(), "in_out.pdf"));
	}

	@Test
	public void erasesCharactersFromPageAndForm() throws IOException {
		// Covers all four text-showing operators: Tj, TJ, ' and ".
		String text = "BT\n/F1 12 Tf\n100 700 Td\n(Tj) Tj\n[(T) -50 (J)] TJ\n(quote) '\n1 2 (dquote) \"\nET\n";
		try (PDDocument doc = erase("-c", text, text + RECT + "/Fm1 Do\n")) {
			assertEquals("", new PDFTextStripper().getText(doc).trim());
			// Only the showing operators and their operands go; BT, Tf, Td and ET stay, as do the
			// rectangle and the form call.
			assertEquals("BT\n/F1 12 Tf\n100 700 Td\nET\n" + RECT + "/Fm1 Do\n", content(doc.getPage(0)));
		}
	}

	@Test
	public void erasesPicturesFromPageAndForm() throws IOException {
		// The image call inside q/cm/Q is dropped while the state operators stay; both forms held
		// only "/Im1 Do" and end up empty, Fm2 even without resources of its own.
		try (PDDocument doc = erase("-p", "/Im1 Do\n", "q\n50 0 0 50 0 0 cm\n/Im1 Do\nQ\n/Fm1 Do\n")) {
			assertEquals("q\n50 0 0 50 0 0 cm\nQ\n/Fm1 Do\n", content(doc.getPage(0)));
			assertEquals("", content((PDFormXObject) doc.getPage(0).getResources().getXObject(COSName.getPDFName("Fm1"))));
			assertEquals("", content((PDFormXObject) doc.getPage(0).getResources().getXObject(COSName.getPDFName("Fm2"))));
		}
	}

	@Test
	public void erasesGraphicsAndEndsTheirPaths() throws IOException {
		String painted = "", ended = "";
		// Each painting operator should become n. For example, "200 600 100 100 re\nS\n" is
		// expected as "200 600 100 100 re\nn\n". The clip path and the clipped image must survive
		// unchanged.
		for (String op : new String[] {"s", "S", "b", "b*", "B", "B*", "f", "f*"}) {
			painted += "200 600 100 100 re\n" + op + "\n";
			ended += "200 600 100 100 re\nn\n";
		}
		String clip = "q\n50 400 200 100 re\nW\nn\n500 0 0 500 0 300 cm\n/Im1 Do\nQ\n";
		try (PDDocument doc = erase("-g", "", painted + clip)) {
			assertEquals(ended + clip, content(doc.getPage(0)));
		}
	}

	@Test
	public void erasesShadings() throws IOException {
		// /Sh1 is in no resource dictionary, yet the sh call is still expected to be removed.
		try (PDDocument doc = erase("-h", "", RECT + "/Sh1 sh\n")) {
			assertEquals(RECT, content(doc.getPage(0)));
		}
	}

	@Test
	public void keepsPagesFromStartToEnd() throws IOException {
		String in = pdf("", "1 w\n", "2 w\n", "3 w\n").getPath();
		// Pages 2 to 3 keep two pages, the first being the old page 2. Bounds 0 and 9 lie outside
		// the three pages, yet all three are kept.
		PDFcontentEraser.main(new String[] {"-i", in, "-s", "2", "-e", "3", "-o", tmp.getRoot() + "/a.pdf"});
		PDFcontentEraser.main(new String[] {"-i", in, "-s", "0", "-e", "9", "-o", tmp.getRoot() + "/b.pdf"});
		try (PDDocument a = PDDocument.load(new File(tmp.getRoot(), "a.pdf")); PDDocument b = PDDocument.load(new File(tmp.getRoot(), "b.pdf"))) {
			assertEquals(2, a.getNumberOfPages());
			assertEquals("2 w\n", content(a.getPage(0)));
			assertEquals(3, b.getNumberOfPages());
		}
	}

	@Test
	public void savesToOutputOrBesideInput() throws IOException {
		String in = pdf("", "1 w\n").getPath();
		PDFcontentEraser.main(new String[] {"-i", in, "-o", tmp.getRoot() + "/out.pdf"});
		assertTrue(new File(tmp.getRoot(), "out.pdf").isFile());
		assertFalse(new File(tmp.getRoot(), "in_out.pdf").exists());
		// An output path not ending in .pdf falls back to in_out.pdf. delete() returns true only
		// if that file exists, and it also clears the file for the next check.
		PDFcontentEraser.main(new String[] {"-i", in, "-o", tmp.getRoot() + "/out.txt"});
		assertTrue(new File(tmp.getRoot(), "in_out.pdf").delete());
		PDFcontentEraser.main(new String[] {"-i", in});
		assertTrue(new File(tmp.getRoot(), "in_out.pdf").isFile());
	}

	@Test
	public void printsUsageOnWrongArguments() throws IOException {
		String in = pdf("", "1 w\n").getPath();
		PrintStream stdout = System.out;
		// The cases are an unknown option, a missing -i, and a non-numeric start page.
		for (String[] args : new String[][] {{"-i", in, "-x"}, {"-c"}, {"-i", in, "-s", "two"}}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out));
			try {
				PDFcontentEraser.main(args);
			} finally {
				// Restoring in finally keeps System.out intact even if main throws.
				System.setOut(stdout);
			}
			assertTrue(out.toString().startsWith("usage: PDFcontentEraser"));
			// Only in.pdf remains, so no output was written.
			assertEquals(1, tmp.getRoot().list().length);
		}
	}
}
