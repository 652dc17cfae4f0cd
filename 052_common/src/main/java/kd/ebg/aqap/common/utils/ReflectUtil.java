/*
 * Finds classes on the class path under the package prefix held in BeanFactory.prefixScan, either
 * those carrying an annotation or those assignable to a type. Spring's candidate scanner reads the
 * class metadata first, and only then is each match loaded. Results keep scan order, hold each
 * class at most once, and leave out any class that fails to load.
 */
package kd.ebg.aqap.common.utils;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 扫描类路径中 kd.ebg.aqap 包下的类
 */
public class ReflectUtil {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReflectUtil.class);

    /**
     * 注解了该注解的类，也包括注解了以它为元注解的注解的类（如 @Service、@Repository 之于 @Component）
     */
    public static Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
        return scan(new AnnotationTypeFilter(annotation), null);
    }

    /**
     * 该类型的全部子类和实现类，包括抽象类和接口，不包括它自己
     */
    public static <T> Set<Class<?>> getSubTypesOf(Class<T> type) {
        // An assignability filter also matches the type itself, so the type is passed as the class
        // to exclude.
        return scan(new AssignableTypeFilter(type), type);
    }

    private static Set<Class<?>> scan(TypeFilter filter, Class<?> exclude) {
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        // Abstract classes and interfaces are candidates too; only inner classes that need an
        // outer instance are left out.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // This replaces the default test, which also demands a concrete class, so only the
                // independence test (top-level or static nested) remains.
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // Scanning through the default class loader lets the same loader later load each class
        // that was found.
        provider.setResourceLoader(new DefaultResourceLoader(classLoader));
        provider.addIncludeFilter(filter);
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (BeanDefinition definition : provider.findCandidateComponents(BeanFactory.prefixScan)) {
            try {
                Class<?> clazz = ClassUtils.forName(definition.getBeanClassName(), classLoader);
                // The comparison is by identity, so only that exact Class object is dropped.
                if (clazz != exclude) {
                    classes.add(clazz);
                }
            } catch (Throwable t) {
                // A class whose dependencies are not on the class path cannot be used.
                logger.error("类加载失败：" + definition.getBeanClassName(), t);
            }
        }
        return classes;
    }
}
