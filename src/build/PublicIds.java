/*
 * Reads the R class source in args[0] line by line, remembers the inner class it is in as the
 * resource type, and turns each matching int field into a public entry that carries its decimal
 * value in hex. The XML is built in memory and written once, after the whole source is read.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes values/public.xml under args[1] with a public entry for each field of the R class in
 * args[0], so that aapt gives every resource the id that the committed R class holds. Styles
 * take '.' for '_'; each id is also declared, since aapt checks public names before layouts.
 */
public class PublicIds {
	public static void main(String[] args) throws Exception {
		Pattern typeLine = Pattern.compile("class (\\w+) \\{");
		// Matches only single int fields with decimal values. int[] arrays and hex literals fail
		// the pattern and are skipped.
		Pattern fieldLine = Pattern.compile("int (\\w+) = (\\d+);");
		StringBuilder xml = new StringBuilder("<resources>\n");
		String type = null;
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			Matcher t = typeLine.matcher(line);
			Matcher f = fieldLine.matcher(line);
			if (t.find()) {
				type = t.group(1);
			} else if (f.find() && !type.equals("styleable")) {
				// Style fields keep '_' where the style name had a '.', so this restores the
				// dotted name aapt expects.
				String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
				if (type.equals("id")) {
					xml.append("  <item type=\"id\" name=\"" + name + "\"/>\n");
				}
				// The decimal value is written as eight hex digits; 2130837504, for example,
				// becomes 0x7f020000.
				xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
						type, name, Integer.parseInt(f.group(2))));
			}
		}
		Path values = Files.createDirectories(Paths.get(args[1], "values"));
		Files.writeString(values.resolve("public.xml"), xml.append("</resources>\n"));
	}
}
