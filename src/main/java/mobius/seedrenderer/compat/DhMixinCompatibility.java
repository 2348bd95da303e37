/*
 * Checks mixin classes against the classes this build actually ships, reading both as ASM class
 * trees through a ClassSource. For a mixin, it takes the targets named in @Mixin and checks every
 * handler's Inject, Redirect, ModifyConstant, ModifyVariable, Accessor or Invoker annotation
 * against each target, returning the first readable mismatch or null. Each mixin's result and each
 * target read are cached in two maps, which is why the entry points that fill them are
 * synchronized. A mixin that fits is still reported when a partner listed for it in requires does
 * not fit.
 */
package mobius.seedrenderer.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class DhMixinCompatibility {
	/**
	 * Descriptors in the form ASM puts in AnnotationNode.desc, so the switch in check can compare
	 * them directly.
	 */
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
	private static final String MODIFY_CONSTANT = "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;";
	private static final String MODIFY_VARIABLE = "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";
	private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
	private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
	private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
	private static final String CALLBACK_INFO = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
	private static final String CALLBACK_INFO_RETURNABLE =
			"Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;";

	private final ClassSource classes;
	private final String mixinPackage;
	/**
	 * Keyed by a mixin's simple name; the partners are simple names too, resolved inside
	 * mixinPackage.
	 */
	private final Map<String, List<String>> requires;
	/**
	 * Stores null results as well, and ownProblem tests with containsKey, so a mixin that fits is
	 * read only once.
	 */
	private final Map<String, String> ownProblems = new HashMap<>();
	/**
	 * Holds null for classes that could not be read, so a missing target is not read again.
	 */
	private final Map<String, ClassNode> targets = new HashMap<>();

	public DhMixinCompatibility(ClassSource classes, String mixinPackage, Map<String, List<String>> requires) {
		this.classes = classes;
		this.mixinPackage = mixinPackage;
		this.requires = requires;
	}

	/// What this build's classes say about one of our mixins, or null when nothing does.
	public synchronized String problem(String mixinClassName) {
		return problem(mixinClassName, new HashSet<>());
	}

	/// Whether the class is on this build at all.
	public synchronized boolean hasClass(String className) {
		return target(className) != null;
	}

	/**
	 * The checking set stops cycles: if A requires B and B requires A, problem(A) adds A, visits
	 * B, then meets A again, and add returns false, so A counts as fitting. When a mixin's own
	 * check fails, its partners are not looked at.
	 */
	private String problem(String mixinClassName, Set<String> checking) {
		String own = ownProblem(mixinClassName);
		if (own == null && checking.add(mixinClassName)) {
			for (String partner : requires.getOrDefault(simpleName(mixinClassName), List.of())) {
				if (problem(mixinPackage + "." + partner, checking) != null) {
					// Only the partner's name is given, not why the partner failed.
					return "it only works together with " + partner + ", which does not fit";
				}
			}
			return null;
		}
		return own;
	}

	/// What the dependency declares as its version, or "unknown".
	public String distantHorizonsVersion() {
		// Only a VERSION field carrying a constant String value is seen; any read failure or
		// missing field gives "unknown".
		try {
			ClassNode modInfo = classes.read("com.seibel.distanthorizons.coreapi.ModInfo");
			for (FieldNode field : modInfo.fields) {
				if ("VERSION".equals(field.name) && field.value instanceof String version) {
					return version;
				}
			}
		} catch (Exception | LinkageError unreadable) {
		}
		return "unknown";
	}

	private String ownProblem(String mixinClassName) {
		if (ownProblems.containsKey(mixinClassName)) {
			return ownProblems.get(mixinClassName);
		}
		String problem;
		try {
			// Read failures become a cached problem message, so the mixin is reported rather than
			// the error spreading.
			problem = check(classes.read(mixinClassName));
		} catch (Exception | LinkageError unreadable) {
			problem = "it could not be checked (" + unreadable + ")";
		}
		ownProblems.put(mixinClassName, problem);
		return problem;
	}

	private String check(ClassNode mixin) {
		// A class without @Mixin has no target names and passes. A missing target is reported
		// before any handler is looked at, and every handler is checked again for each target.
		for (String targetName : targetNames(mixin)) {
			ClassNode target = target(targetName);
			if (target == null) {
				return "this build has no " + simpleName(targetName);
			}
			for (MethodNode handler : mixin.methods) {
				for (AnnotationNode annotation : annotations(handler.visibleAnnotations, handler.invisibleAnnotations)) {
					String problem = check(annotation, handler, target);
					if (problem != null) {
						return problem;
					}
				}
			}
		}
		return null;
	}

	private String check(AnnotationNode annotation, MethodNode handler, ClassNode target) {
		// When require is absent this is true, so checks apply by default.
		boolean required = required(annotation);
		switch (annotation.desc) {
			case INJECT -> {
				for (String selector : strings(annotation, "method")) {
					List<MethodNode> methods = methods(target, selector);
					if (methods.isEmpty()) {
						if (required) {
							return missing(target, selector);
						}
						continue;
					}
					// Only Inject checks argument capture, because only its handlers take the
					// target's arguments ahead of CallbackInfo.
					if (!capturesFit(handler, methods)) {
						return describe(target, selector) + " takes different arguments in this build";
					}
					String problem = checkCalls(annotation, methods, target, selector, required);
					if (problem != null) {
						return problem;
					}
				}
			}
			case REDIRECT -> {
				for (String selector : strings(annotation, "method")) {
					List<MethodNode> methods = methods(target, selector);
					if (methods.isEmpty()) {
						if (required) {
							return missing(target, selector);
						}
						continue;
					}
					String problem = checkCalls(annotation, methods, target, selector, required);
					if (problem != null) {
						return problem;
					}
				}
			}
			case MODIFY_CONSTANT -> {
				for (String selector : strings(annotation, "method")) {
					List<MethodNode> methods = methods(target, selector);
					if (methods.isEmpty()) {
						if (required) {
							return missing(target, selector);
						}
						continue;
					}
					// Only intValue and longValue constants are checked; other kinds of constant,
					// and any constant when require is 0, pass.
					for (AnnotationNode constant : nested(annotation, "constant")) {
						if (value(constant, "intValue") instanceof Integer expected
								&& required && !anyUsesInt(methods, expected)) {
							return describe(target, selector) + " does not use the constant " + expected
									+ " in this build";
						}
						if (value(constant, "longValue") instanceof Long expectedLong
								&& required && !anyUsesLong(methods, expectedLong)) {
							return describe(target, selector) + " does not use the constant " + expectedLong
									+ "L in this build";
						}
					}
				}
			}
			case MODIFY_VARIABLE -> {
				// For ModifyVariable only the method's existence is checked, and only when
				// required.
				for (String selector : strings(annotation, "method")) {
					if (methods(target, selector).isEmpty() && required) {
						return missing(target, selector);
					}
				}
			}
			case ACCESSOR -> {
				String field = stringValue(annotation, "value");
				// An Accessor with no explicit value passes, because the field name it would infer
				// from the method name is not checked.
				if (field != null && target.fields.stream().noneMatch(candidate -> candidate.name.equals(field))) {
					return "this build has no field " + simpleName(target.name) + "." + field;
				}
			}
			case INVOKER -> {
				String invoked = stringValue(annotation, "value");
				if (invoked != null && methods(target, invoked).isEmpty()) {
					return missing(target, invoked);
				}
			}
			default -> {
			}
		}
		return null;
	}

	private static String checkCalls(AnnotationNode annotation, List<MethodNode> methods, ClassNode target, String selector, boolean required) {
		if (!required) {
			return null;
		}
		for (AnnotationNode at : nested(annotation, "at")) {
			String call = "INVOKE".equals(stringValue(at, "value")) ? stringValue(at, "target") : null;
			if (call != null && !anyCalls(methods, call)) {
				return describe(target, selector) + " does not call " + describeCall(call) + " in this build";
			}
		}
		return null;
	}

	/**
	 * Exceptions and linkage errors both count as an absent class.
	 */
	private ClassNode target(String className) {
		if (!targets.containsKey(className)) {
			ClassNode node;
			try {
				node = classes.read(className);
			} catch (Exception | LinkageError absent) {
				node = null;
			}
			targets.put(className, node);
		}
		return targets.get(className);
	}

	private static List<String> targetNames(ClassNode mixin) {
		List<String> names = new ArrayList<>();
		for (AnnotationNode annotation : annotations(mixin.visibleAnnotations, mixin.invisibleAnnotations)) {
			if (!MIXIN.equals(annotation.desc)) {
				continue;
			}
			// @Mixin value holds class literals as ASM Types, while targets holds internal names
			// with slashes; both become dotted names.
			if (value(annotation, "value") instanceof List<?> types) {
				for (Object type : types) {
					if (type instanceof Type classType) {
						names.add(classType.getClassName());
					}
				}
			}
			for (String name : strings(annotation, "targets")) {
				names.add(name.replace('/', '.'));
			}
		}
		return names;
	}

	/**
	 * Splits "tick(Z)V" into the name tick and the descriptor (Z)V. A selector without a
	 * parenthesis matches every overload with that name.
	 */
	private static List<MethodNode> methods(ClassNode target, String selector) {
		int paren = selector.indexOf('(');
		String name = paren < 0 ? selector : selector.substring(0, paren);
		String descriptor = paren < 0 ? null : selector.substring(paren);
		List<MethodNode> found = new ArrayList<>();
		for (MethodNode method : target.methods) {
			if (method.name.equals(name) && (descriptor == null || method.desc.equals(descriptor))) {
				found.add(method);
			}
		}
		return found;
	}

	/**
	 * Counts the handler's arguments before its first CallbackInfo. For a handler
	 * (IZLCallbackInfo;)V, two are captured, so a target (IZ)V fits and (I)V does not. Arguments
	 * after the CallbackInfo are not compared.
	 */
	private static boolean capturesFit(MethodNode handler, List<MethodNode> methods) {
		Type[] handlerArguments = Type.getArgumentTypes(handler.desc);
		int captured = 0;
		while (captured < handlerArguments.length && !isCallbackInfo(handlerArguments[captured])) {
			captured++;
		}
		// A handler that starts with CallbackInfo captures nothing, and one with no CallbackInfo
		// at all cannot be judged, so both pass.
		if (captured == 0 || captured == handlerArguments.length) {
			return true;
		}
		for (MethodNode method : methods) {
			Type[] arguments = Type.getArgumentTypes(method.desc);
			if (arguments.length != captured) {
				return false;
			}
			for (int i = 0; i < captured; i++) {
				if (!arguments[i].equals(handlerArguments[i])) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isCallbackInfo(Type type) {
		String descriptor = type.getDescriptor();
		return CALLBACK_INFO.equals(descriptor) || CALLBACK_INFO_RETURNABLE.equals(descriptor);
	}

	/**
	 * Looks for the three ways bytecode loads an int constant: BIPUSH or SIPUSH operands, LDC of
	 * an Integer, and the ICONST opcodes.
	 */
	private static boolean anyUsesInt(List<MethodNode> methods, int value) {
		for (MethodNode method : methods) {
			for (AbstractInsnNode instruction : method.instructions) {
				int opcode = instruction.getOpcode();
				if (instruction instanceof IntInsnNode push && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH) && push.operand == value) {
					return true;
				}
				if (instruction instanceof LdcInsnNode ldc && ldc.cst instanceof Integer constant && constant == value) {
					return true;
				}
				// ICONST_M1 through ICONST_5 are consecutive opcodes, so subtracting ICONST_0
				// gives the constant: ICONST_5 minus ICONST_0 is 5 and ICONST_M1 gives -1.
				// Pseudo-instructions such as labels have opcode -1 and fall outside the range.
				if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5 && opcode - Opcodes.ICONST_0 == value) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean anyUsesLong(List<MethodNode> methods, long value) {
		for (MethodNode method : methods) {
			for (AbstractInsnNode instruction : method.instructions) {
				if (instruction instanceof LdcInsnNode ldc && ldc.cst instanceof Long constant && constant == value) {
					return true;
				}
				int opcode = instruction.getOpcode();
				// Since && binds tighter than ||, this reads as LCONST_0 for 0 or LCONST_1 for 1.
				if (opcode == Opcodes.LCONST_0 && value == 0 || opcode == Opcodes.LCONST_1 && value == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * "Lnet/a/B;foo(I)V" splits into the owner net/a/B, the name foo and the descriptor (I)V.
	 * Without a leading L and a semicolon the owner is null and any owner matches; without a
	 * parenthesis any descriptor matches.
	 */
	private static boolean anyCalls(List<MethodNode> methods, String target) {
		String owner = null;
		String rest = target;
		int semicolon = target.indexOf(';');
		if (target.startsWith("L") && semicolon > 0) {
			owner = target.substring(1, semicolon);
			rest = target.substring(semicolon + 1);
		}
		int paren = rest.indexOf('(');
		String name = paren < 0 ? rest : rest.substring(0, paren);
		String descriptor = paren < 0 ? null : rest.substring(paren);
		for (MethodNode method : methods) {
			for (AbstractInsnNode instruction : method.instructions) {
				if (instruction instanceof MethodInsnNode call
						&& call.name.equals(name)
						&& (owner == null || call.owner.equals(owner))
						&& (descriptor == null || call.desc.equals(descriptor))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean required(AnnotationNode annotation) {
		// require = 0 turns the method and call checks off, and any positive count keeps them on.
		return !(value(annotation, "require") instanceof Integer require) || require > 0;
	}

	private static String missing(ClassNode target, String selector) {
		return describe(target, selector) + " is not in this build";
	}

	/**
	 * The descriptor is dropped, so every overload gets the same message, such as "B.foo".
	 */
	private static String describe(ClassNode target, String selector) {
		int paren = selector.indexOf('(');
		return simpleName(target.name) + "." + (paren < 0 ? selector : selector.substring(0, paren));
	}

	private static String describeCall(String call) {
		// only an owner-qualified target has its owner before the first ';'
		int semicolon = call.startsWith("L") ? call.indexOf(';') : -1;
		int paren = call.indexOf('(');
		String owner = semicolon > 0 ? simpleName(call.substring(1, semicolon)) + "." : "";
		// With no owner, semicolon is -1, so the name starts at index 0. "Lnet/a/B;foo(I)V"
		// becomes "B.foo".
		String name = call.substring(semicolon + 1, paren < 0 ? call.length() : paren);
		return owner + name;
	}

	private static String simpleName(String className) {
		// Accepts dotted or slashed names; a name with neither gives -1 + 1 = 0 and is returned
		// whole.
		return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('/')) + 1);
	}

	@SafeVarargs
	private static List<AnnotationNode> annotations(List<AnnotationNode>... lists) {
		List<AnnotationNode> all = new ArrayList<>();
		for (List<AnnotationNode> list : lists) {
			if (list != null) {
				all.addAll(list);
			}
		}
		return all;
	}

	private static Object value(AnnotationNode annotation, String key) {
		if (annotation.values == null) {
			return null;
		}
		// AnnotationNode.values alternates names and values; the i + 1 bound skips a trailing name
		// that has no value.
		for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
			if (key.equals(annotation.values.get(i))) {
				return annotation.values.get(i + 1);
			}
		}
		return null;
	}

	private static String stringValue(AnnotationNode annotation, String key) {
		return value(annotation, key) instanceof String string ? string : null;
	}

	/**
	 * A single String is accepted as well as a list, and list elements of other types are turned
	 * into text with String.valueOf.
	 */
	private static List<String> strings(AnnotationNode annotation, String key) {
		Object value = value(annotation, key);
		List<String> strings = new ArrayList<>();
		if (value instanceof List<?> list) {
			for (Object element : list) {
				strings.add(String.valueOf(element));
			}
		} else if (value instanceof String string) {
			strings.add(string);
		}
		return strings;
	}

	/**
	 * Accepts one nested annotation or a list of them, skipping list elements that are not
	 * annotations.
	 */
	private static List<AnnotationNode> nested(AnnotationNode annotation, String key) {
		Object value = value(annotation, key);
		List<AnnotationNode> nested = new ArrayList<>();
		if (value instanceof AnnotationNode single) {
			nested.add(single);
		} else if (value instanceof List<?> list) {
			for (Object element : list) {
				if (element instanceof AnnotationNode node) {
					nested.add(node);
				}
			}
		}
		return nested;
	}

	@FunctionalInterface
	public interface ClassSource {
		/// The class exactly as this build ships it.
		ClassNode read(String className) throws Exception;
	}
}
