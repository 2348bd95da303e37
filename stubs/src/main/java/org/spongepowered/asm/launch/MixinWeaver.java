// Stand-in for SpongePowered Mixin's transformer: merges accepted mixins into their targets with ASM, only the kinds Seed Renderer uses.
package org.spongepowered.asm.launch;

import static org.objectweb.asm.Opcodes.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.*;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** Weaves @Inject (HEAD, RETURN), @ModifyConstant, @ModifyVariable (HEAD, argsOnly), @Shadow, @Unique and @Accessor. */
final class MixinWeaver implements ClassFileTransformer {
    private static final String PKG = "Lorg/spongepowered/asm/mixin/";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = CI + "Returnable";

    private final ClassLoader loader;
    private final Map<String, List<String>> byTarget;
    private final Map<String, IMixinConfigPlugin> plugins;
    /** Early returns added by cancellable HEAD injections: not RETURN points. */
    private final Set<AbstractInsnNode> ownReturns = Collections.newSetFromMap(new IdentityHashMap<>());

    MixinWeaver(ClassLoader loader, Map<String, List<String>> byTarget, Map<String, IMixinConfigPlugin> plugins) {
        this.loader = loader;
        this.byTarget = byTarget;
        this.plugins = plugins;
    }

    @Override
    public byte[] transform(ClassLoader from, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<String> mixins = name == null || redefined != null ? null : byTarget.get(name);
        if (mixins == null)
            return null;
        synchronized (this) { // ownReturns is per class being woven
            return weave(name, bytes, mixins);
        }
    }

    private byte[] weave(String name, byte[] bytes, List<String> mixins) {
        String current = null;
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
            // Mixins apply in config order here. The priority attribute of @Mixin is not read,
            // whereas Mixin applies the mixins of one target in priority order.
            for (String mixin : mixins) {
                current = mixin;
                IMixinConfigPlugin plugin = plugins.get(mixin);
                if (plugin != null)
                    plugin.preApply(name.replace('/', '.'), target, mixin, () -> mixin);
                apply(target, read(loader, mixin.replace('.', '/'), ClassReader.SKIP_FRAMES));
                if (plugin != null)
                    plugin.postApply(name.replace('/', '.'), target, mixin, () -> mixin);
            }
            current = null;
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    return commonSuperClass(a, b);
                }
            };
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable failure) {
            MixinAgent.LOG.error("Mixin: could not weave {} into {}, leaving it unwoven", current == null ? "the mixins" : current,
                    name, failure);
            return null;
        } finally {
            ownReturns.clear();
        }
    }

    private void apply(ClassNode target, ClassNode raw) {
        if ((raw.access & ACC_INTERFACE) != 0) {
            addInterface(target, raw.name);
            for (MethodNode method : raw.methods) {
                // Only @Accessor methods are generated, and each becomes a getter for the field
                // named in value. Mixin also derives the field name from the method name, makes
                // setters for one-argument void accessors and handles @Invoker.
                AnnotationNode accessor = annotation(method, "gen/Accessor;");
                if (accessor != null)
                    target.methods.add(getter(target, method, (String) value(accessor, "value")));
            }
            return;
        }
        String simple = raw.name.substring(raw.name.lastIndexOf('/') + 1);
        ClassNode mixin = rename(raw, target.name);
        mixin.interfaces.forEach(type -> addInterface(target, type));
        for (FieldNode field : mixin.fields) {
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, "Shadow;") != null)
                continue;
            if (target.fields.stream().anyMatch(own -> own.name.equals(field.name)))
                throw new IllegalStateException("field " + field.name + " is already in the target");
            target.fields.add(field);
        }
        List<MethodNode> targetMethods = new ArrayList<>(target.methods);
        List<MethodNode> handlers = new ArrayList<>();
        for (MethodNode method : mixin.methods) {
            if (method.name.equals("<init>"))
                initialisers(target, method);
            else if (method.name.equals("<clinit>"))
                staticInitialiser(target, method);
            else if ((method.access & ACC_ABSTRACT) == 0 && annotation(method, "Shadow;") == null)
                handlers.add(method);
        }
        for (MethodNode handler : handlers) {
            String name = handler.name;
            // A name clash is resolved by appending $ and the mixin's simple name, so a target
            // method is never replaced, whereas Mixin's @Overwrite replaces the target's method.
            while (find(target.methods, name, handler.desc) != null)
                name += "$" + simple;
            if (!name.equals(handler.name)) // calls to the handler from the mixin's own code follow the new name
                for (MethodNode method : handlers)
                    for (AbstractInsnNode insn : method.instructions)
                        if (insn instanceof MethodInsnNode call && call.owner.equals(target.name)
                                && call.name.equals(handler.name) && call.desc.equals(handler.desc))
                            call.name = name;
            handler.name = name;
            target.methods.add(handler);
        }
        for (MethodNode handler : handlers) {
            AnnotationNode inject = annotation(handler, "injection/Inject;");
            AnnotationNode constant = annotation(handler, "injection/ModifyConstant;");
            AnnotationNode variable = annotation(handler, "injection/ModifyVariable;");
            AnnotationNode injector = inject != null ? inject : constant != null ? constant : variable;
            if (injector == null)
                continue;
            boolean required = !(value(injector, "require") instanceof Integer require) || require != 0;
            for (Object selector : list(injector, "method")) {
                List<MethodNode> methods = select(targetMethods, (String) selector);
                if (methods.isEmpty() && required)
                    throw new IllegalStateException("no method " + selector + " in " + target.name);
                for (MethodNode method : methods) {
                    if (inject != null)
                        for (Object at : list(inject, "at"))
                            inject(target, method, handler, (String) value((AnnotationNode) at, "value"),
                                    Boolean.TRUE.equals(value(inject, "cancellable")));
                    else if (constant != null)
                        for (Object wanted : list(constant, "constant"))
                            modifyConstant(target, method, handler, (AnnotationNode) wanted);
                    else
                        modifyVariable(target, method, handler, variable);
                }
            }
        }
    }

    /** The mixin with every reference to itself made a reference to the target. */
    private static ClassNode rename(ClassNode mixin, String to) {
        String from = mixin.name;
        for (FieldNode field : mixin.fields)
            field.desc = desc(field.desc, from, to);
        for (MethodNode method : mixin.methods) {
            method.desc = desc(method.desc, from, to);
            method.localVariables = null;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof FieldInsnNode field) {
                    field.owner = field.owner.equals(from) ? to : field.owner;
                    field.desc = desc(field.desc, from, to);
                } else if (insn instanceof MethodInsnNode call) {
                    call.owner = call.owner.equals(from) ? to : call.owner;
                    call.desc = desc(call.desc, from, to);
                } else if (insn instanceof TypeInsnNode type) {
                    type.desc = type.desc.equals(from) ? to : desc(type.desc, from, to);
                } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type) {
                    ldc.cst = Type.getType(desc(type.getDescriptor(), from, to));
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    indy.desc = desc(indy.desc, from, to);
                    for (int i = 0; i < indy.bsmArgs.length; i++)
                        if (indy.bsmArgs[i] instanceof Handle handle)
                            indy.bsmArgs[i] = new Handle(handle.getTag(), handle.getOwner().equals(from) ? to : handle.getOwner(),
                                    handle.getName(), desc(handle.getDesc(), from, to), handle.isInterface());
                        else if (indy.bsmArgs[i] instanceof Type type)
                            indy.bsmArgs[i] = Type.getType(desc(type.getDescriptor(), from, to));
                }
            }
        }
        mixin.name = to;
        return mixin;
    }

    private static String desc(String desc, String from, String to) {
        return desc.replace("L" + from + ";", "L" + to + ";");
    }

    private void inject(ClassNode target, MethodNode method, MethodNode handler, String at, boolean cancellable) {
        Type returned = Type.getReturnType(method.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        boolean returns = returned.getSort() != Type.VOID;
        // Locals cannot be captured here, unlike Mixin with a locals setting. The handler
        // arguments before the CallbackInfo are filled from the target's leading arguments.
        if (handlerArgs.length == 0 || !handlerArgs[handlerArgs.length - 1].getInternalName().startsWith(CI))
            throw new IllegalStateException(handler.name + " takes no CallbackInfo");
        if (!returns && handlerArgs[handlerArgs.length - 1].getInternalName().equals(CIR))
            throw new IllegalStateException(handler.name + " wants a return value from void " + method.name);
        if ("HEAD".equals(at)) {
            int info = local(method, Type.getObjectType(CI));
            InsnList code = callback(target, method, handler, cancellable, info, -1);
            if (cancellable) {
                LabelNode go = new LabelNode();
                code.add(new VarInsnNode(ALOAD, info));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z"));
                code.add(new JumpInsnNode(IFEQ, go));
                if (returns) {
                    code.add(new VarInsnNode(ALOAD, info));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                    unbox(code, returned);
                }
                AbstractInsnNode early = new InsnNode(returned.getOpcode(IRETURN));
                ownReturns.add(early);
                code.add(early);
                code.add(go);
            }
            insertAtHead(target, method, code);
        } else if ("RETURN".equals(at)) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                int op = insn.getOpcode();
                if (op < IRETURN || op > RETURN || ownReturns.contains(insn))
                    continue;
                int info = local(method, Type.getObjectType(CI));
                int value = returns ? local(method, returned) : -1;
                InsnList code = new InsnList();
                if (returns)
                    code.add(new VarInsnNode(returned.getOpcode(ISTORE), value));
                code.add(callback(target, method, handler, cancellable, info, value));
                if (returns) {
                    code.add(new VarInsnNode(ALOAD, info));
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;"));
                    unbox(code, returned);
                }
                method.instructions.insertBefore(insn, code);
            }
        } else {
            // Any other point, such as INVOKE or TAIL, makes the weave fail and leaves the class
            // unwoven, whereas Mixin supports those points.
            throw new IllegalStateException("@At(\"" + at + "\") is not supported");
        }
    }

    /** Makes the CallbackInfo(Returnable) into local {@code info} and calls the handler with the captured arguments. */
    private static InsnList callback(ClassNode target, MethodNode method, MethodNode handler, boolean cancellable, int info, int value) {
        Type returned = Type.getReturnType(method.desc);
        String type = returned.getSort() == Type.VOID ? CI : CIR;
        InsnList code = new InsnList();
        code.add(new TypeInsnNode(NEW, type));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(method.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (value >= 0) {
            code.add(new VarInsnNode(returned.getOpcode(ILOAD), value));
            box(code, returned);
            code.add(new MethodInsnNode(INVOKESPECIAL, type, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V"));
        } else {
            code.add(new MethodInsnNode(INVOKESPECIAL, type, "<init>", "(Ljava/lang/String;Z)V"));
        }
        code.add(new VarInsnNode(ASTORE, info));
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        if ((handler.access & ACC_STATIC) == 0)
            code.add(new VarInsnNode(ALOAD, 0));
        loadArguments(method, handlerArgs.length - 1, code);
        code.add(new VarInsnNode(ALOAD, info));
        code.add(call(target, handler));
        return code;
    }

    private static void modifyConstant(ClassNode target, MethodNode method, MethodNode handler, AnnotationNode constant) {
        // Only intValue and longValue are matched here. Mixin's @Constant can also select float,
        // double, string, class and null constants.
        Object wanted = value(constant, "intValue") != null ? value(constant, "intValue") : value(constant, "longValue");
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            int op = insn.getOpcode();
            Object pushed = insn instanceof LdcInsnNode ldc ? ldc.cst
                    : (op == BIPUSH || op == SIPUSH) ? (Object) ((IntInsnNode) insn).operand
                    : op >= ICONST_M1 && op <= ICONST_5 ? (Object) (op - ICONST_0)
                    : op == LCONST_0 || op == LCONST_1 ? (Object) (long) (op - LCONST_0) : null;
            if (wanted == null || !wanted.equals(pushed))
                continue;
            if ((handler.access & ACC_STATIC) == 0) {
                requireInstance(method, handler);
                method.instructions.insertBefore(insn, new VarInsnNode(ALOAD, 0));
            }
            method.instructions.insert(insn, call(target, handler));
        }
    }

    private static void modifyVariable(ClassNode target, MethodNode method, MethodNode handler, AnnotationNode variable) {
        Type type = Type.getReturnType(handler.desc);
        int ordinal = value(variable, "ordinal") instanceof Integer o && o >= 0 ? o : 0;
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (arg.equals(type) && ordinal-- == 0) {
                InsnList code = new InsnList();
                if ((handler.access & ACC_STATIC) == 0) {
                    requireInstance(method, handler);
                    code.add(new VarInsnNode(ALOAD, 0));
                }
                code.add(new VarInsnNode(type.getOpcode(ILOAD), slot));
                code.add(call(target, handler));
                code.add(new VarInsnNode(type.getOpcode(ISTORE), slot));
                insertAtHead(target, method, code);
                return;
            }
            slot += arg.getSize();
        }
        throw new IllegalStateException(method.name + " has no argument for " + handler.name);
    }

    /** The target's instance initialisers get the mixin's field initialisers, after their super() call. */
    private static void initialisers(ClassNode target, MethodNode init) {
        AbstractInsnNode superCall = superCall(init, null);
        InsnList body = copy(init, superCall);
        if (body.size() == 0)
            return;
        for (MethodNode method : target.methods)
            if (method.name.equals("<init>") && superCall(method, target) != null)
                method.instructions.insert(superCall(method, target), copy(init, superCall));
    }

    private static void staticInitialiser(ClassNode target, MethodNode clinit) {
        MethodNode own = find(target.methods, "<clinit>", "()V");
        if (own == null) {
            own = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
            own.instructions.add(new InsnNode(RETURN));
            target.methods.add(own);
        }
        own.instructions.insert(copy(clinit, null));
    }

    /** The method's code after {@code from} (or all of it), without its returns. */
    private static InsnList copy(MethodNode method, AbstractInsnNode from) {
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof LabelNode label)
                labels.put(label, new LabelNode());
        InsnList copy = new InsnList();
        for (AbstractInsnNode insn = from == null ? method.instructions.getFirst() : from.getNext(); insn != null; insn = insn.getNext())
            if (insn.getOpcode() != RETURN && !(insn instanceof FrameNode))
                copy.add(insn.clone(labels));
        return copy;
    }

    /** The super() call of a constructor; for a target, null when it delegates to this(..) instead. */
    private static AbstractInsnNode superCall(MethodNode init, ClassNode target) {
        for (AbstractInsnNode insn : init.instructions)
            if (insn instanceof MethodInsnNode call && call.getOpcode() == INVOKESPECIAL && call.name.equals("<init>")
                    && (target == null || call.owner.equals(target.superName) || call.owner.equals(target.name)))
                return target == null || call.owner.equals(target.superName) ? call : null;
        return null;
    }

    private static void insertAtHead(ClassNode target, MethodNode method, InsnList code) {
        AbstractInsnNode superCall = method.name.equals("<init>") ? superCall(method, target) : null;
        if (superCall != null)
            method.instructions.insert(superCall, code);
        else
            method.instructions.insert(code);
    }

    private static MethodNode getter(ClassNode target, MethodNode accessor, String fieldName) {
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no field " + fieldName + " in " + target.name));
        boolean isStatic = (field.access & ACC_STATIC) != 0;
        MethodNode getter = new MethodNode(ACC_PUBLIC, accessor.name, accessor.desc, null, null);
        if (!isStatic)
            getter.instructions.add(new VarInsnNode(ALOAD, 0));
        getter.instructions.add(new FieldInsnNode(isStatic ? GETSTATIC : GETFIELD, target.name, field.name, field.desc));
        getter.instructions.add(new InsnNode(Type.getType(field.desc).getOpcode(IRETURN)));
        return getter;
    }

    private static MethodInsnNode call(ClassNode target, MethodNode handler) {
        int op = (handler.access & ACC_STATIC) != 0 ? INVOKESTATIC : (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        return new MethodInsnNode(op, target.name, handler.name, handler.desc);
    }

    private static void requireInstance(MethodNode method, MethodNode handler) {
        if ((method.access & ACC_STATIC) != 0)
            throw new IllegalStateException("instance handler " + handler.name + " for static " + method.name);
    }

    private static void loadArguments(MethodNode method, int count, InsnList code) {
        Type[] args = Type.getArgumentTypes(method.desc);
        if (count > args.length)
            throw new IllegalStateException(method.name + " has fewer arguments than the handler captures");
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        for (int i = 0; i < count; i++) {
            code.add(new VarInsnNode(args[i].getOpcode(ILOAD), slot));
            slot += args[i].getSize();
        }
    }

    private static int local(MethodNode method, Type type) {
        int slot = method.maxLocals;
        method.maxLocals += type.getSize();
        return slot;
    }

    private static void box(InsnList code, Type type) {
        if (type.getSort() >= Type.ARRAY)
            return;
        Type boxed = boxed(type);
        code.add(new MethodInsnNode(INVOKESTATIC, boxed.getInternalName(), "valueOf", "(" + type.getDescriptor() + ")" + boxed.getDescriptor()));
    }

    private static void unbox(InsnList code, Type type) {
        if (type.getSort() >= Type.ARRAY) {
            code.add(new TypeInsnNode(CHECKCAST, type.getInternalName()));
            return;
        }
        Type boxed = boxed(type);
        code.add(new TypeInsnNode(CHECKCAST, boxed.getInternalName()));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, boxed.getInternalName(), type.getClassName() + "Value", "()" + type.getDescriptor()));
    }

    private static Type boxed(Type primitive) {
        return Type.getObjectType(switch (primitive.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            default -> "java/lang/Double";
        });
    }

    private static void addInterface(ClassNode target, String type) {
        if (!target.interfaces.contains(type))
            target.interfaces.add(type);
    }

    private static List<MethodNode> select(List<MethodNode> methods, String selector) {
        int paren = selector.indexOf('(');
        String name = paren < 0 ? selector : selector.substring(0, paren);
        List<MethodNode> found = new ArrayList<>();
        for (MethodNode method : methods)
            if (method.name.equals(name) && (paren < 0 || method.desc.equals(selector.substring(paren))))
                found.add(method);
        return found;
    }

    private static MethodNode find(List<MethodNode> methods, String name, String desc) {
        for (MethodNode method : methods)
            if (method.name.equals(name) && method.desc.equals(desc))
                return method;
        return null;
    }

    /** Frames need common superclasses; they are read from class bytes so that nothing is loaded mid-definition. */
    private String commonSuperClass(String a, String b) {
        List<String> chain = superChain(a);
        if (chain == null)
            return "java/lang/Object";
        List<String> other = superChain(b);
        if (other == null)
            return "java/lang/Object";
        for (String type : chain)
            if (other.contains(type))
                return type;
        return "java/lang/Object";
    }

    /** The class and its superclasses, or null for an interface. */
    private List<String> superChain(String type) {
        List<String> chain = new ArrayList<>();
        try {
            for (String at = type; at != null; ) {
                ClassNode node = read(loader, at, ClassReader.SKIP_CODE);
                if ((node.access & ACC_INTERFACE) != 0)
                    return null;
                chain.add(at);
                at = node.superName;
            }
        } catch (IOException unreadable) {
            throw new IllegalStateException("cannot read " + type + " for frames", unreadable);
        }
        return chain;
    }

    static ClassNode read(ClassLoader loader, String internalName, int flags) throws IOException {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null)
                throw new IOException("no class file for " + internalName);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, flags);
            return node;
        }
    }

    private static AnnotationNode annotation(MethodNode method, String suffix) {
        return annotation(method.visibleAnnotations, method.invisibleAnnotations, suffix);
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String suffix) {
        for (AnnotationNode annotation : annotations(visible, invisible))
            if (annotation.desc.equals(PKG + suffix))
                return annotation;
        return null;
    }

    @SafeVarargs
    static List<AnnotationNode> annotations(List<AnnotationNode>... lists) {
        List<AnnotationNode> all = new ArrayList<>();
        for (List<AnnotationNode> list : lists)
            if (list != null)
                all.addAll(list);
        return all;
    }

    static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i + 1 < annotation.values.size(); i += 2)
            if (key.equals(annotation.values.get(i)))
                return annotation.values.get(i + 1);
        return null;
    }

    /** An annotation attribute as a list: arrays as they are, a single value as one element. */
    static List<?> list(AnnotationNode annotation, String key) {
        Object value = value(annotation, key);
        return value == null ? List.of() : value instanceof List<?> list ? list : List.of(value);
    }
}
