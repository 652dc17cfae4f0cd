/*
 * Builds a small object container by reflection. Classes annotated @Component, @Service or
 * @Configuration are found by the scanning helper and recorded in a name-keyed class cache; then
 * each one is instantiated and its @Autowired and @Value fields are filled. @Bean methods are
 * invoked while the cache is still being filled, and their results are stored under the method's
 * return type name. Instances live in a static map keyed by fully qualified class name, and
 * getBean reads from it, so lookups return null until init has run. Construction recurses through
 * constructor parameters and fields, reusing any instance already in the map.
 */
package kd.ebg.aqap.common.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * 获取所有注解了@Component、@Service、@Configuration的类并创建实例，注入@Autowired的属性
 */
public class BeanFactory {

    EBGLogger logger = EBGLogger.getInstance().getLogger(BeanFactory.class);

    static final String prefixScan = "kd.ebg.aqap";

    private static Map<String, Object> container = new HashMap<>(16);

    private static Map<String, Class> classCache = new HashMap<>(16);

    private static BeanFactory instance = new BeanFactory();

    public static synchronized BeanFactory getInstance() {
        return instance;
    }

    /**
     * 先获取所有注解了的类并缓存，再创建实例
     */
    public void init() {

        // 注解了@Component的类
        Set<Class<?>> componentClassSet = ReflectUtil.getTypesAnnotatedWith(Component.class);
        intClassCache(componentClassSet);

        // 注解了@Service的类
        Set<Class<?>> serviceClassSet = ReflectUtil.getTypesAnnotatedWith(Service.class);
        intClassCache(serviceClassSet);

        // 注解了@Configuration的类
        Set<Class<?>> configClassSet = ReflectUtil.getTypesAnnotatedWith(Configuration.class);
        intClassCache(configClassSet);

        // Runs after all three scans, so a dependency can be resolved no matter which annotation
        // its class carries.
        for (Map.Entry<String, Class> entry : classCache.entrySet()) {
            try {
                String clazzName = entry.getKey();
                // 过滤到SchedulerFactoryBean不进行创建实例
                if (clazzName.equalsIgnoreCase("org.springframework.scheduling.quartz.SchedulerFactoryBean")) {
                    continue;
                }
                // Beans already created by @Bean methods, or by recursion for an earlier entry,
                // are not rebuilt.
                if (!container.containsKey(clazzName)) {
                    container.put(clazzName, construct(entry.getValue()));
                }
            } catch (Throwable t) {
                // The failure is logged and the loop continues, so one failing class does not stop
                // the others from being built.
                logger.error("Bean初始化出现异常:", t);
            }
        }

    }

    /**
     * 缓存类信息
     *
     * @param classSet
     */
    private void intClassCache(Set<Class<?>> classSet) {
        for (Class c : classSet) {
            // Cached before its methods are scanned. When construct(c) builds the configuration
            // instance below, Autowired therefore registers it, and later @Bean methods of the
            // same class reuse it.
            classCache.put(c.getName(), c);
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(Bean.class)) {
                    Parameter[] parameters = method.getParameters();
                    // Only @Value parameters are filled; any other parameter of a @Bean method is
                    // passed as null.
                    Object[] objs = new Object[parameters.length];

                    for (int i = 0; i < parameters.length; i++) {
                        if (parameters[i].isAnnotationPresent(Value.class)) {
                            Value valueAnnoation = parameters[i].getAnnotation(Value.class);
                            String value = valueAnnoation.value();
                            // A missing property fails here with NullPointerException from
                            // requireNonNull. That is outside the try below, so it propagates out
                            // of init.
                            Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, parameters[i].getType()));
                            objs[i] = propertiedValue;
                        }
                    }
                    try {
                        Class clz = method.getReturnType();
                        classCache.put(clz.getName(), clz);
                        // The bean method runs on the configuration instance from construct, and
                        // its result replaces any entry already stored under the return type name.
                        Object implBean = method.invoke(construct(c), objs);
                        container.put(clz.getName(), implBean);
                    } catch (Throwable t) {
                        logger.error("Bean类缓存初始化异常", t);
                    }
                }
            }
        }
    }

    /**
     * 递归创建带有@Autowired的类型实例
     *
     * @param clazz
     * @return
     */
    public Object construct(Class clazz) {
        // Returns the stored instance when one exists, so the container keeps one instance per
        // class name.
        if (container.containsKey(clazz.getName())) {
            return container.get(clazz.getName());
        }

        Object bean = null;
        try {
            // Only public constructors are considered. Interfaces have none, so they come back
            // null.
            Constructor<?>[] constructors = clazz.getConstructors();
            // Every public constructor is run in turn and bean is overwritten each time, so the
            // returned instance is the one from the last constructor that produced one.
            for (Constructor constructor : constructors) {
                Parameter[] parameters = constructor.getParameters();
                Class<?>[] classTypes = constructor.getParameterTypes();
                // 非interface、abstract，无参构造方法的类
                if (classTypes.length == 0) {
                    // An abstract class with a no-argument constructor is skipped here, leaving
                    // bean null unless another constructor builds it.
                    if (!Modifier.isAbstract(clazz.getModifiers())) {
                        bean = clazz.newInstance();
                        // Autowired registers the new instance in the container when its class is
                        // cached, then fills its fields.
                        Autowired(bean);
                    }
                } else {
                    Object[] objs = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        // 处理已缓存类型的参数
                        if (classCache.containsKey(parameters[i].getType().getName())) {
                            // The dependency is built recursively and stored, so later parameters
                            // and beans of the same type share it.
                            if (!container.containsKey(parameters[i].getType().getName())) {
                                container.put(parameters[i].getType().getName(), construct(parameters[i].getType()));
                            }
                            objs[i] = container.get(parameters[i].getType().getName());
                        }

                        // 处理@Value注解数据，如properties文件的key和对应值
                        else if (parameters[i].isAnnotationPresent(Value.class)) {
                            Value valueAnnoation = parameters[i].getAnnotation(Value.class);
                            String value = valueAnnoation.value();
                            // A missing property fails the whole construction through
                            // requireNonNull.
                            Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, parameters[i].getType()));
                            objs[i] = propertiedValue;
                        }

                        // 处理List<Interface>注入数据
                        else if (List.class.isAssignableFrom(parameters[i].getType())) {
                            Parameter param = parameters[i];
                            ParameterizedType pt = (ParameterizedType) param.getParameterizedType();
                            // Reads the element type from the declared generic, e.g. List<Foo>
                            // gives Foo; a raw List parameter fails this cast.
                            Class clz = (Class) pt.getActualTypeArguments()[0];
                            // 创建List
                            List<Object> clzList = new ArrayList<>(1);
                            Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(clz);
                            for (Class c : clzImplSet) {
                                if (!Modifier.isAbstract(c.getModifiers())) {
                                    // Each subtype is created fresh with its no-argument
                                    // constructor. These instances are neither stored in the
                                    // container nor autowired.
                                    clzList.add(c.newInstance());
                                }
                            }
                            // Parameters matching none of the three rules stay null when the
                            // constructor is invoked.
                            objs[i] = clzList;
                        }
                    }
                    bean = constructor.newInstance(objs);
                    // 注入类中的@Autowired实例变量
                    Autowired(bean);
                }
            }

            return bean;
        } catch (Throwable t) {
            // Any failure, including one thrown by a nested construct, is rethrown wrapped as a
            // pre-check exception.
            throw EBExceiptionUtil.preCheckException("Bean instance has an initial exception", t);
        }
    }

    /**
     * 注入@Autowired的实例
     *
     * @param bean
     */
    public void Autowired(Object bean) {

        // Registers the bean before its fields are injected, only when its class is cached and no
        // other instance is already stored under that name, so beans that autowire each other get
        // this instance instead of constructing a new one.
        if (classCache.containsKey(bean.getClass().getName())) {
            if (!container.containsKey(bean.getClass().getName())) {
                container.put(bean.getClass().getName(), bean);
            }
        }

        //1、注入引用类型
        Field[] fields = bean.getClass().getDeclaredFields();
        // getDeclaredFields covers only fields declared by the bean's own class, so annotated
        // fields in a superclass are not injected.
        for (Field field : fields) {

            if (field.isAnnotationPresent(Autowired.class)) {
                // Fields may be private, so access is opened before set is called.
                ReflectionUtils.makeAccessible(field);
                Class<?> fieldClazz = field.getType();

                // 通过@Autowired注解的引用List接口，创建List接口的所有子类实例
                if (List.class.isAssignableFrom(fieldClazz)) {
                    ParameterizedType pt = (ParameterizedType) field.getGenericType();
                    // Same element-type rule as for constructor lists: List<Foo> collects new
                    // instances of every non-abstract subtype of Foo.
                    Class clz = (Class) pt.getActualTypeArguments()[0];
                    // 创建List
                    List<Object> clzList = new ArrayList<>(1);
                    // As with constructor injection, abstract and interface subtypes are skipped.
                    Set<Class<?>> clzImplSet = ReflectUtil.getSubTypesOf(clz);
                    try {
                        for (Class c : clzImplSet) {
                            if (!Modifier.isAbstract(c.getModifiers())) {
                                clzList.add(c.newInstance());
                            }
                        }
                        field.set(bean, clzList);
                    } catch (Throwable t) {
                        throw EBExceiptionUtil.preCheckException(t);
                    }
                }

                // 普通@Autowired注解引用创建
                else {
                    String clazzName = fieldClazz.getName();
                    // Field types outside the class cache are left as they were, with no error.
                    if (classCache.containsKey(clazzName)) {
                        if (!container.containsKey(clazzName)) {
                            // Built after this bean was registered, so a dependency that autowires
                            // this bean back receives this same instance.
                            container.put(clazzName, construct(fieldClazz));
                        }
                        try {
                            field.set(bean, container.get(clazzName));
                        } catch (Throwable t) {
                            throw EBExceiptionUtil.preCheckException(t);
                        }
                    }
                }
            }

            // 2、注入@Value所带的数据值
            else if (field.isAnnotationPresent(Value.class)) {
                Value valueAnnoation = field.getAnnotation(Value.class);
                String value = valueAnnoation.value();
                // Looked up with the field's declared type. A missing value throws before the
                // field is touched.
                Object propertiedValue = Objects.requireNonNull(PropertiesUtils.getValue(value, field.getType()));
                ReflectionUtils.makeAccessible(field);
                try {
                    field.set(bean, propertiedValue);
                } catch (Throwable t) {
                    throw EBExceiptionUtil.preCheckException(t);
                }
            }
        }
    }

    /**
     * 通过接口类获取实现类
     *
     * @param <T>
     * @param requiredType
     * @return
     */
    public static <T> T getBean(Class<T> requiredType) {
        // Looks up by exact class name, so asking for an interface finds a bean only if one was
        // stored under that interface's name. The unchecked cast means a mismatched type fails at
        // the caller's assignment.
        if (container.containsKey(requiredType.getName())) {
            Object obj = container.get(requiredType.getName());
            return (T) obj;
        }
        return null;
    }

    /**
     * 通过beanName获取实现类
     *
     * @param beanName
     * @param <T>
     * @return
     */
    public static <T> T getBean(String beanName) {
        // Names are fully qualified class names, the same keys used by construct and by the @Bean
        // step.
        if (container.containsKey(beanName)) {
            Object obj = container.get(beanName);
            return (T) obj;
        }
        return null;
    }

}
