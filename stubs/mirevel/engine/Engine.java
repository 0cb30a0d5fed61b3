/*
 * 替身：交易引擎的启动（宿主）部分，只做引擎对组件做的事：
 * 把字段放入 Etf，按 @Named 找到组件的静态方法，每个 @Named 参数取 Etf 中同名字段
 * （缺少则拒绝，@Optional 参数传 null），调用后打印返回码和 Etf。
 * 用法：Engine <类名> <组件名> [字段=值 ...]
 */
package mirevel.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.engine.context.Etf;

public class Engine {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Engine <class> <component> [FIELD=value ...]");
            System.exit(2);
        }
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            Etf.setChildValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        int rc;
        try {
            rc = call(Class.forName(args[0]), args[1]);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        System.out.println("return: " + rc);
        System.out.println(Etf.peek().asXML());
    }

    /** 调用 cls 中 @Named 为 component 的静态方法，参数取自 Etf */
    public static int call(Class<?> cls, String component) throws Exception {
        for (Method method : cls.getMethods()) {
            Named named = method.getAnnotation(Named.class);
            if (named == null || !named.value().equals(component) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Parameter[] params = method.getParameters();
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                String field = params[i].getAnnotation(Named.class).value();
                values[i] = Etf.getChildValue(field);
                if (values[i] == null && params[i].getAnnotation(Optional.class) == null) {
                    throw new IllegalArgumentException("missing field: " + field);
                }
            }
            return (Integer) method.invoke(null, values);
        }
        throw new IllegalArgumentException("no component " + component + " in " + cls.getName());
    }
}
