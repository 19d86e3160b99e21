/* Stand-in for the EFT host library's text look-up (valrorel.eft.common.properties): named sources
   of TXT_ texts registered by cores; the host resolves keys through get(). */
package valrorel.eft.common.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Text {
	/** Sources by name, in order of registration; a later source wins. */
	private static final Map<String, Properties> sources = new LinkedHashMap<>();

	private Text() {
	}

	/** Registers (or re-registers, making it the latest) a named source of texts. */
	public static synchronized void add(String name, Properties texts) {
		sources.remove(name);
		if (texts != null) {
			sources.put(name, texts);
		}
	}

	/** The text for a key from the latest source that has it, or null when none is known. */
	public static synchronized String get(String key) {
		List<Properties> list = new ArrayList<>(sources.values());
		for (int i = list.size() - 1; i >= 0; i--) {
			String text = list.get(i).getProperty(key);
			if (text != null) {
				return text;
			}
		}
		return null;
	}
}
