// Stand-in for the PLM platform's configuration filtering: not part of the product.
package standin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Effectivity as data: a compiled form is "cfg:" and the names of the product configurations it
 * stands for, split by "|". A connection with the effectivity interface carries the compiled form
 * of the configurations it applies to; a filter keeps it when the two share a configuration.
 * Connections without the interface always pass.
 */
public final class ConfigFilters {
	private static final Map<String, Set<String>> FILTERS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT = new AtomicInteger();

	private ConfigFilters() {
	}

	static Set<String> configurations(String compiledForm) {
		if (compiledForm == null || !compiledForm.startsWith("cfg:"))
			throw new IllegalArgumentException("Not a compiled filter: " + compiledForm);
		Set<String> names = new TreeSet<>(Arrays.asList(compiledForm.substring(4).split("\\|")));
		names.remove("");
		return names;
	}

	public static String compiledForm(Set<String> configurations) {
		return "cfg:" + String.join("|", new TreeSet<>(configurations));
	}

	/** The schema name of a symbolic name, or its own name after the prefix. */
	static String schema(String symbol) {
		return Db.get().symbols.getOrDefault(symbol, symbol.substring(symbol.indexOf('_') + 1));
	}

	/** Does the filter of that compiled form let the connection through? */
	public static boolean passes(String filterCompiledForm, Db.Conn c) {
		if (!c.interfaces.contains(schema("interface_EffectivityFramework")))
			return true;
		Set<String> shared = new TreeSet<>(configurations(filterCompiledForm));
		shared.retainAll(configurations(c.attributes.getOrDefault(schema("attribute_EffectivityCompiledForm"), "cfg:")));
		return !shared.isEmpty();
	}

	/** The compiled form of a product configuration: its own name. */
	public static String ofConfiguration(String id) {
		Db.Obj pc = Db.get().object(id);
		if (!Db.get().isKindOf(pc.type, "Product Configuration"))
			throw new IllegalArgumentException(pc.name + " is not a Product Configuration");
		return compiledForm(Set.of(pc.name));
	}

	/** The 150% filter of a strict one: every configuration of the models of its configurations. */
	public static String widened(String compiledForm) {
		Set<String> all = new LinkedHashSet<>();
		for (Db.Obj pc : Db.get().objects())
			if (configurations(compiledForm).contains(pc.name))
				for (String model : Select.bus(pc, "to[Product Configuration].from.to[Products].from.id"))
					for (String product : Select.bus(Db.get().object(model), "from[Products].to.id"))
						all.addAll(Select.bus(Db.get().object(product), "from[Product Configuration].to.name"));
		return compiledForm(all);
	}

	/** The compiled form of a volatile filter of product states (Single Name and Revision of a model's TreeSeries). */
	public static String ofProductStates(String xml) {
		Set<String> names = new LinkedHashSet<>();
		Matcher series = Pattern.compile("<TreeSeries[^>]*Name=\"([^\"]*)\"[^>]*>(.*?)</TreeSeries>").matcher(xml);
		while (series.find()) {
			Matcher single = Pattern.compile("<Single Name=\"([^\"]*)\" Revision=\"([^\"]*)\"/>").matcher(series.group(2));
			while (single.find())
				for (Db.Obj p : Db.get().objects())
					if (p.name.equals(single.group(1)) && p.revision.equals(single.group(2))
							&& Select.bus(p, "to[Products].from.name").contains(series.group(1)))
						names.addAll(Select.bus(p, "from[Product Configuration].to.name"));
		}
		return compiledForm(names);
	}

	/** Runs a configuration filtering program: InitFilter gives a handle, ApplyFilter TRUE or FALSE, ReleaseFilter nothing. */
	public static String program(String name, List<String> args) {
		switch (name) {
		case "ConfigFiltering_InitFilter": {
			String handle = "filter" + NEXT.incrementAndGet();
			FILTERS.put(handle, configurations(args.get(0)));
			return handle;
		}
		case "ConfigFiltering_ApplyFilter": {
			Set<String> filter = FILTERS.get(args.get(0));
			if (filter == null)
				throw new IllegalArgumentException("No filter " + args.get(0));
			Set<String> shared = new TreeSet<>(filter);
			shared.retainAll(configurations(args.get(1).isEmpty() ? "cfg:" : args.get(1)));
			return shared.isEmpty() ? "FALSE" : "TRUE";
		}
		case "ConfigFiltering_ReleaseFilter":
			if (FILTERS.remove(args.get(0)) == null)
				throw new IllegalArgumentException("No filter " + args.get(0));
			return "";
		default:
			throw new IllegalArgumentException("No program " + name);
		}
	}
}
