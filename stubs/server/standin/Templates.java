/*
 * Stand-in for the note sheet template server www.cardtemplates.example, which can't be had. It serves
 * what TemplateManager.downloadTemplate fetches on demand: /templates/images/joomgallery/<size>/<url>,
 * where <size> is details or originals (the sheet picture, 458 or 916 wide) and framemasks or
 * framemaskshd (the frame's mask), from the files in stubs/server/cardtemplates/<size>/.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

class Templates {
	static final File FILES = new File("stubs/server/cardtemplates");
	static final Set<String> SIZES = Set.of("details", "originals", "framemasks", "framemaskshd");

	static void register() {
		String prefix = "/templates/images/joomgallery/";
		StandIn.route("www.cardtemplates.example", prefix, exchange -> {
			String[] sizeAndName = exchange.getRequestURI().getPath().substring(prefix.length()).split("/", 2);
			File file = sizeAndName.length == 2 && SIZES.contains(sizeAndName[0]) && !sizeAndName[1].contains("..")
					? new File(new File(FILES, sizeAndName[0]), sizeAndName[1]) : null;
			if (file == null || !file.isFile()) StandIn.reply(exchange, 404, "no such template");
			else {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				StandIn.reply(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		});
	}
}
