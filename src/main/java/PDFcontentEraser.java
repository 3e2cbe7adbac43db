/*
 * Loads a PDF, keeps only a page range, and rewrites each remaining page's content stream with
 * selected kinds of drawing removed: text-showing operators, image draws, shading fills and path
 * painting. main turns the command-line switches into static flags, trims the pages, and then
 * hands each page to processPage. processPage parses the page's tokens, filters them through
 * eraseContents and writes a new Flate-compressed stream. processResources and processForm then
 * walk form XObjects recursively, so nested content is filtered with the same flags. The flags
 * must be set before any page is processed.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFcontentEraser extends PDFTextStripper {

	public PDFcontentEraser() throws IOException {
		super();
	}
	
	/**
	 * These four flags are shared static state read by eraseContents; main sets them from -c, -p,
	 * -g and -h before any stream is filtered.
	 */
	static boolean erase_char = false;
	static boolean erase_pic = false;
	static boolean erase_graph = false;
	static boolean erase_shad = false;
	
	public static void main(String[] args) throws IOException {
		final Options options = new Options();
		options.addOption(
				Option.builder("i")
				.required()
				.longOpt("input")
				.hasArg()
				.argName("Input PDF file")
				.desc("Input File (PDF)")
				.build());
		options.addOption(
				Option.builder("o")
				.longOpt("output")
				.hasArg()
				.argName("Output PDF file")
				.desc("Output File (PDF)")
				.build());
		options.addOption(
				Option.builder("s")
				.longOpt("start")
				.hasArg()
				.argName("Start Page")
				.desc("Start Page")
				.build());
		options.addOption(
				Option.builder("e")
				.longOpt("end")
				.hasArg()
				.argName("End Page")
				.desc("End Page")
				.build());
		options.addOption(
				Option.builder("c")
				.longOpt("character")
				.argName("Character")
				.desc("Erase All Characters")
				.build());
		options.addOption(
				Option.builder("p")
				.longOpt("picture")
				.argName("Picture")
				.desc("Erase All Pictures")
				.build());
		options.addOption(
				Option.builder("g")
				.longOpt("graphic")
				.argName("Graphic")
				.desc("Erase All Graphics")
				.build());
		options.addOption(
				Option.builder("h")
				.longOpt("shading")
				.argName("Shading")
				.desc("Erase All Shadings")
				.build());
		HelpFormatter formatter = new HelpFormatter();
		// A null comparator makes the help text list options in the order they were added instead
		// of sorting them.
		formatter.setOptionComparator(null);
		final CommandLineParser parser = new DefaultParser();
		try{
			CommandLine cmd = parser.parse(options, args);
			File file = new File(cmd.getOptionValue("i"));
			PDDocument doc = PDDocument.load(file);
			
			erase_char = cmd.hasOption("c");
			erase_pic = cmd.hasOption("p");
			erase_graph = cmd.hasOption("g");
			erase_shad = cmd.hasOption("h");
			
			int start,end;
			// A missing -s or -e defaults to -1, which the clamps below turn into the first and
			// last page, so -s 0 -e 99 on a 10-page file gives pages 1..10. A non-numeric value
			// throws NumberFormatException, which prints the usage.
			start = Integer.valueOf(cmd.getOptionValue("s","-1"));
			end = Integer.valueOf(cmd.getOptionValue("e", "-1"));
			if(start < 1) start = 1;
			if(end < 1 || end > doc.getNumberOfPages()) end = doc.getNumberOfPages();

			// Pages are collected first and removed afterwards because removing inside the loop
			// would shift indices under getPage(i-1). For example, with 5 pages and -s 2 -e 3,
			// pages 1, 4 and 5 are removed; if start exceeds end, every page is removed.
			List<PDPage> pagesToSkip = new ArrayList<PDPage>();
			for(int i=1;i<=doc.getNumberOfPages();i++){
				if(i<start || i>end){
					pagesToSkip.add(doc.getPage(i-1));
				}
			}
			for(PDPage page: pagesToSkip){
				doc.removePage(page);
			}
			
			System.out.println("Parsing PDF....");
			for(PDPage page:doc.getPages()){
				processPage(page,doc);
			}
			// Without -o the default is the input's directory, which does not end in .pdf. In that
			// case, or for any -o not ending in .pdf, the input path with its extension replaced
			// is used, so in/a.pdf becomes in/a_out.pdf.
			String outputPath = cmd.getOptionValue("o",FilenameUtils.getFullPath(file.getAbsolutePath()));
			if(!outputPath.endsWith(".pdf")){
				outputPath = cmd.getOptionValue("i");
				int lastIndex = outputPath.lastIndexOf(".");
				outputPath = outputPath.substring(0, lastIndex) + "_out.pdf";
			}
			doc.save(outputPath);
			System.out.println("Finished");
		}catch(ParseException | NumberFormatException e){
			formatter.printHelp("PDFcontentEraser", options, true);
		}
	}
	private static void processPage(PDPage page, PDDocument document) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(page);
		parser.parse();
		List<Object> newTokens = eraseContents(parser, page.getResources());
		
		PDStream newContents = new PDStream(document);
		// Closing the stream in try-with-resources finishes writing the compressed data before
		// setContents attaches it to the page.
		try (OutputStream out = newContents.createOutputStream(COSName.FLATE_DECODE)) {
			ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
			tokenWriter.writeTokens(newTokens);
		}
		page.setContents(newContents);
		processResources(page.getResources());
	}
	private static void processResources(PDResources resources) throws IOException {
		// Only form XObjects are descended into, since they carry their own content streams. A
		// MissingImageReaderException counts as a non-form entry, so one unreadable image does not
		// stop the walk.
		if (resources == null) return;
		for (COSName name : resources.getXObjectNames()) {
			PDXObject xobject;
			try {
				xobject = resources.getXObject(name);
			} catch (MissingImageReaderException e) {
				xobject = null;
			}
			if (xobject instanceof PDFormXObject) {
				processForm((PDFormXObject) xobject);
			}
		}
	}

	private static void processForm(PDFormXObject form) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(form);
		parser.parse();
		List<Object> newTokens = eraseContents(parser, form.getResources());
		
		// Unlike a page, the form's existing stream is overwritten in place, so every use of this
		// form sees the filtered content.
		PDStream newContents = form.getContentStream();
		try (OutputStream out = newContents.createOutputStream(COSName.FLATE_DECODE)) {
			ContentStreamWriter tokenWriter = new ContentStreamWriter(out);
			tokenWriter.writeTokens(newTokens);
		}
		processResources(form.getResources());
	}

	private static List<Object> eraseContents(PDFStreamParser parser, PDResources resources) throws IOException {
		List<Object> tokens = parser.getTokens();
		List<Object> newTokens = new ArrayList<>();
		// Content tokens are postfix, with operands before their operator. Erasing an operator
		// therefore means skipping it and popping its operands already copied into newTokens;
		// everything not erased is copied at the bottom.
		for(Object token:tokens){
			if(token instanceof Operator){
				String opname = ((Operator)token).getName();
				if(erase_char){
					// TJ, Tj and ' each take one operand, so there is one pop; " takes word
					// spacing, character spacing and a string, hence three pops.
					if("TJ".equals(opname)||"Tj".equals(opname)||"'".equals(opname)){
						newTokens.remove(newTokens.size()-1);
						continue;
					}else if("\"".equals(opname)){
						newTokens.remove(newTokens.size()-1);
						newTokens.remove(newTokens.size()-1);
						newTokens.remove(newTokens.size()-1);
						continue;
					}
				}
				// The operand of Do is an XObject name. It is dropped only when the name resolves
				// to an image or to nothing, so forms still draw, their own content being filtered
				// separately.
				if(erase_pic && "Do".equals(opname)){
					Object obj = newTokens.get(newTokens.size()-1);
					if(obj instanceof COSName){
						PDXObject xobject;
						try{
							xobject = resources == null ? null : resources.getXObject((COSName)obj);
						}catch(MissingImageReaderException e){
							xobject = null;
						}
						if(xobject == null || xobject instanceof PDImageXObject){
							newTokens.remove(newTokens.size()-1);
							continue;
						}
					}
				}
				// sh takes a single shading-name operand, which is popped along with the operator.
				if(erase_shad && "sh".equals(opname)){
					newTokens.remove(newTokens.size()-1);
					continue;
				}
				if(erase_graph){
					// Each painting operator is replaced by n, which ends the path without
					// painting. The path operands stay valid and a pending W or W* clip still
					// takes effect.
					if("s".equals(opname)){//close and stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("S".equals(opname)){//stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("b".equals(opname)){//close,fill,stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("b*".equals(opname)){//close,eo-fill,stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("B".equals(opname)){//fill,stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("B*".equals(opname)){//eo-fill,stroke path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("f".equals(opname)){//fill path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}else if("f*".equals(opname)){//eo-fill path
						newTokens.add(Operator.getOperator("n"));
						continue;
					}
				}
			}
			newTokens.add(token);
		}
		return newTokens;
	}

}
