package ru.seltevo.common.groovy;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.GroovyShell;
import groovy.lang.MetaClass;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;
import groovy.util.ConfigObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Runs a Groovy script in which method calls and unknown property names define beans; beans from
 * top-level calls are returned in a ConfigObject.
 */
public class GroovyBeanBuilder extends GroovyObjectSupport
{

	private ClassLoader classLoader;
	
	private final Map<String, Class<?>> mapper = new HashMap<>();

	private final Map<String, Object> initialVariables = new HashMap<String, Object>();

	/**
	 * holds all created beans
	 */
	private final Map<String, Object> beans = new HashMap<String, Object>();

	/**
	 * holds current bean, is nested inside other bean
	 */
	private Object currentBean;

	private List<String> staticStars = new ArrayList<>();

	/**
	 * Shared by all builders and copied into each one when it is constructed, so later additions
	 * reach only builders created afterwards.
	 */
	private static final CopyOnWriteArraySet<String> commonStaticStars = new CopyOnWriteArraySet<>();
	
	public static void addCommonStaticStars(String classOrPackage)
	{
		commonStaticStars.add(classOrPackage);
	}

	/**
	 * Создает новый строитель, настручиваемый методами
	 */
	public GroovyBeanBuilder()
	{
		classLoader = getClass().getClassLoader();
		staticStars.addAll(commonStaticStars);
	}
	
	public void addStaticStars(String classOrPackage)
	{
		staticStars.add(classOrPackage);
	}

	public ClassLoader getClassLoader()
    {
		return classLoader;
	}

	/**
	 * Задание CLassLoader для загрузки требуемых в скрипте классов
	 * @param classLoader
	 * @return
	 */
	public GroovyBeanBuilder setClassLoader(ClassLoader classLoader)
    {
		this.classLoader = classLoader;
		return this;
	}
	
	public Map<String, Class<?>> getMapper()
	{
		return mapper;
	}
	
	/**
	 * Задание класса, экземпляр которого создается для указанного имени
	 * @param name
	 * @param clazz
	 */
	public GroovyBeanBuilder setMappedClass(String name, Class<?> clazz)
	{
		mapper.put(name, clazz);
		return this;
	}

	/**
	 * Нициализация заранее известной переменной в виде объекта
	 * @param name
	 * @param object
	 */
	public GroovyBeanBuilder setInitialVariable(String name, Object object)
	{
		initialVariables.put(name, object);
		return this;
	}

	public Map<String, Object> getInitialVariables()
	{
		return initialVariables;
	}
	
	@Override
	public Object getProperty(String property)
	{
		return super.getProperty(property);
	}

	private final AtomicInteger invocationDepth = new AtomicInteger(0);

	/**
	 * Handles method calls from within the closure bodies.
	 *
	 * {@inheritDoc}
	 *
	 * @see groovy.lang.GroovyObjectSupport#invokeMethod(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public Object invokeMethod(String name, Object args)
	{
		// A call is top-level when no bean is being built; only top-level results are stored in
		// beans.
		boolean root = currentBean == null;
		// special case for mock
		final Object[] arr = (Object[]) args;
		// A name preset as an initial variable and not yet bound, when called with a closure, runs
		// that closure against this builder and defines no bean.
		Object mock = initialVariables.get(name);
		if (mock != null && !binding.hasVariable(name) && arr.length > 0 && arr[0] instanceof Closure)
		{
			return new Closure<Object>(this) {
				@Override
				public Object call()
				{
					Object body = arr[0];
					invokeBeanDefiningClosure((Closure<?>) body);
					return null;
				}
			}.call();
		}
		try
		{
			Object result;
			// Closure first, Class or Map first, closure last, or a mapped name: each of these
			// defines a bean, checked in this order.
			if (arr.length > 0 && arr[0] instanceof Closure)
			{
				result = invokeBeanDefiningMethod(name, arr);
			}
			else if ((arr.length > 0 && arr[0] instanceof Class) || (arr.length > 0 && arr[0] instanceof Map))
			{
				result = invokeBeanDefiningMethod(name, arr);
			}
			// wants to create a bean definition
			else if (arr.length > 1 && arr[arr.length - 1] instanceof Closure)
			{
				result = invokeBeanDefiningMethod(name, arr);
			}
			else if (mapper.containsKey(name))
			{
				result = invokeBeanDefiningMethod(name, arr);
			}
			// method isn't bean-defining
			else
			{
				result = super.invokeMethod(name, arr);
			}
			// add root bean to map of configuration properties
			if (root && result != null)
				beans.put(name, result);
			return result;
		}
		catch (Exception e)
		{
			// Checked exceptions are wrapped; load reports every failure as BGException.
			throw new RuntimeException(e);
		}
		finally
		{
			invocationDepth.getAndDecrement();
		}
	}

	/**
	 * Handles the setting of properties from within the closure bodies.
	 *
	 * {@inheritDoc}
	 *
	 * @see groovy.lang.GroovyObjectSupport#setProperty(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setProperty(String name, Object value)
	{
		// setting property on current bean
		InvokerHelper.setProperty(currentBean, name, value);
	}

	/**
	 * The binding used to collate variables created in the bean configuration.
	 */
	private Binding binding = new Binding()
	{
	};

	/**
	 * Evaluates the bean definition script returning a configuration object.
	 *
	 * @param from
	 * 		stream containing the bean definition script
	 * @return A ConfigObject instance
	 */
	public ConfigObject load(InputStream from) throws BGException
	{
		return load(from, null);
	}

	/**
	 * Evaluates the bean definition script returning a configuration object.
	 *
	 * @param from
	 * 		stream containing the bean definition script
	 * @param fileName
	 * 		script file name, may be null
	 * @return A ConfigObject instance
	 */
	public ConfigObject load(InputStream from, String fileName) throws BGException
	{
		final GroovyBeanBuilder builder = this;
		Closure<Object> controller = new Closure<Object>(this)
		{
			public Object call(final Object[] args)
			{
				Closure<?> callable = (Closure<?>) args[0];
				invokeBeanDefiningClosure(callable);
				return null;
			}
		};
		try
		{
			CompilerConfiguration configuration = new CompilerConfiguration();
			ImportCustomizer customizer = new ImportCustomizer();
			try
			{
				// Every script gets a star import of the java.util.stream package.
				customizer.addStarImports(Collectors.class.getPackage().getName());
	            for (String staticStar: staticStars)
	            {
	            	// Each static star entry must load as a class. An entry that fails is left
	            	// out; the other entries stay.
	            	ClassLoader l = getClassLoader();
	            	if (l==null)
	            		l=builder.getClass().getClassLoader();
	            	try
	            	{
	            		l.loadClass(staticStar);
	            	}
	            	catch (Throwable ex)
	            	{
	            		continue;
	            	}
					customizer.addStaticStars(staticStar);
	            }
			}
			catch (Throwable e)
			{
				// imports that cannot be loaded are skipped
			}
			configuration.addCompilationCustomizers(customizer);
			// With no class loader set, GroovyShell uses its own default.
			GroovyShell shell = classLoader == null ? new GroovyShell(binding, configuration) : new GroovyShell(classLoader, binding, configuration);
			
			final Script script;
			// Scripts are read as UTF-8; a given fileName becomes the script's name.
			if (fileName != null)
				script = shell.parse(new InputStreamReader(from, "UTF-8"), fileName);
			else
				script = shell.parse(new InputStreamReader(from, "UTF-8"));
			// load the bean definitions
			MetaClass baseMeta = script.getMetaClass();
			// Method calls made in the script are routed to this builder, so top-level calls
			// define beans.
			script.setMetaClass(new MetaClassDelegate(baseMeta)
			{
				public Object invokeMethod(Object o, String name, Object[] objs)
				{
					return GroovyBeanBuilder.this.invokeMethod(name, objs);
				}

				public Object invokeMethod(final Class sender, final Object object, final String methodName, Object[] args, final boolean isCallToSuper, final boolean fromInsideClass)
				{
					return super.invokeMethod(sender, object, methodName, args, isCallToSuper, fromInsideClass);
				}

				public Object invokeMethod(Object object, String methodName, Object arguments)
				{
					return super.invokeMethod(object, methodName, arguments);
				}

				public Object invokeMissingMethod(Object object, String methodName, Object[] arguments)
				{
					return super.invokeMissingMethod(object, methodName, arguments);
				}

				// A property is looked up first on the script, then on the current bean (non-null
				// values only), and only then defined as a new bean.
				public Object getProperty(Object object, String property)
				{
					try
					{
						return super.getProperty(object, property);
					}
					catch (MissingPropertyException e)
					{
					}
					if (currentBean != null)
					{
						try
						{
							Object value = InvokerHelper.getProperty(currentBean, property);
							if (value != null)
								return value;
						}
						catch (MissingPropertyException e)
						{
						}
					}
					// try to define it as a bean
					try
					{
						// For a name the mapper does not know, this yields a new ConfigObject
						// bound under that name.
						return invokeBeanDefiningMethod(property, new Object[0]);
					}
					catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException |
					       SecurityException ignoreAndFallThrough)
					{
						throw new MissingPropertyException(property, object.getClass(), ignoreAndFallThrough);
					}
				}
			});
			script.run();
			shell.getClassLoader().clearCache();
			ConfigObject config = new ConfigObject();
			// A bean with the same name as an initial variable replaces it in the result.
			config.putAll(initialVariables);
			config.putAll(beans);
			return config;
		}
		catch (Throwable e)
		{
			throw new BGException("Error evaluating bean definition script: " + e.getMessage(), e);
		}
		finally
		{
			// The class loader is reset to null, so a reused builder falls back to the default
			// loader. Beans and currentBean are cleared; binding, mapper and initial variables are
			// kept.
			this.classLoader = null;
			beans.clear();
			currentBean = null;
		}
	}

	protected void invokeBeanDefiningClosure(Closure<?> callable)
	{
		// set the delegate of the body to this
		callable.setDelegate(this);
		callable.setResolveStrategy(Closure.DELEGATE_FIRST);
		callable.call(new Object[] { currentBean });
	}

	/**
	 * Processes a method call for creating a bean definition.
	 *
	 * @param name
	 * 		The name of the bean
	 * @param args
	 * 		The arguments to the bean
	 * @return the created bean
	 */
	protected Object invokeBeanDefiningMethod(String name, Object[] args) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		// The enclosing bean is kept here and restored after the body runs, so nested definitions
		// attach to the right parent.
		Object object = currentBean;
		Object instance = object;
		boolean isClosureDefinition = args.length > 0 && args[args.length - 1] instanceof Closure;
		if (args.length > 0 && args[0] instanceof Class)
		{
			Class<?> clazz = args[0] instanceof Class ? (Class<?>) args[0] : args[0].getClass();
			if (args.length >= 1)
			{
				instance = createBean(args, isClosureDefinition, clazz, true);
			}
		}
		else if (args.length > 0 && args[0] instanceof Map)
		{
			if (args.length > 1 && args[1] instanceof Class)
			{
				// hash-style definition
				List<?> constructorArgs = resolveConstructorArguments(args, 2, isClosureDefinition ? args.length - 1 : args.length);
				// Hash-style form: properties map, class, constructor arguments, optional closure.
				// For [a: 1], Bar, "x" the bean is new Bar("x") with a set to 1.
				instance = ((Class<?>) args[1]).getConstructor(resolveConstructorClasses(constructorArgs)).newInstance(constructorArgs.toArray());
				// now set the properties
				Map properties = (Map) args[0];
				for (String name2 : ((Set<String>) properties.keySet()))
				{
					InvokerHelper.setProperty(instance, name2, properties.get(name2));
				}
			}
			else
			{
				Class<?> clazz = mapper.get(name);
				if (clazz != null)
				{
					// A map without a class uses the mapped class's no-argument constructor.
					instance = clazz.newInstance();
				}
			}
		}
		else if (mapper.containsKey(name))
		{
			Class<?> clazz = mapper.get(name);
			if (args.length >= 1)
			{
				instance = createBean(args, isClosureDefinition, clazz, false);
			}
			else
			{
				instance = clazz.newInstance();
			}
		}
		else if (args.length > 0 && args[0] instanceof Closure)
		{
			// abstract bean definition
			Class<?> clazz = mapper.get(name);
			if (clazz != null)
			{
				instance = clazz.newInstance();
			}
		}
		// ns definition
		if (instance == object)
		{
			instance = new ConfigObject();
		}
		// set of property assignments on this bean
		if (args.length > 0 && (args[0] instanceof Map) && (args.length <= 1 || !(args[1] instanceof Class)))
		{
			Map properties = (Map) args[0];
			for (Object o3 : properties.entrySet())
			{
				Map.Entry e = (Map.Entry) o3;
				InvokerHelper.setProperty(instance, (String) e.getKey(), e.getValue());
			}
		}
		// set the variable in the binding
		binding.setVariable(name, instance);
		currentBean = instance;
		// if it is a closure definition then carry on
		if (isClosureDefinition)
		{
			Closure<?> callable = (Closure<?>) args[args.length - 1];
			// set the delegate of the body to this
			callable.setDelegate(this);
			callable.setResolveStrategy(Closure.DELEGATE_FIRST);
			// The body receives the new bean as its argument, while unresolved names go to this
			// builder first.
			callable.call(new Object[] { instance });
		}
		Object theBean = instance;
		currentBean = object;
		// A bean defined inside a namespace becomes a property of that ConfigObject.
		if (object instanceof ConfigObject)
		{
			InvokerHelper.setProperty(object, name, theBean);
		}
		return theBean;
	}

	private Object createBean(Object[] args, boolean isClosureDefinition, Class<?> clazz, boolean canInit) throws InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		Object instance;
		// A shift of 1 skips the leading Class argument.
		int shift = canInit ? 1 : 0;
		// bean with inline class definition
		if (isClosureDefinition)
		{
			// definition with no args
			if ((args.length - 1) == shift)
			{
				instance = clazz.newInstance();
			}
			else
			{
				List<?> constructorArgs = resolveConstructorArguments(args, shift, args.length - 1);
				instance = clazz.getConstructor(resolveConstructorClasses(constructorArgs)).newInstance(constructorArgs.toArray());
			}
		}
		else
		{
			// just a class specified as a parameter
			List<?> constructorArgs = resolveConstructorArguments(args, shift, args.length);
			instance = clazz.getConstructor(resolveConstructorClasses(constructorArgs)).newInstance(constructorArgs.toArray());
		}
		return instance;
	}

	/**
	 * Returns the constructor arguments of a bean definition with GStrings turned into Strings.
	 *
	 * @param args
	 * 		The arguments to the bean
	 * @param startIndex
	 * 		Beginning index (inclusive) of arguments for bean constructor
	 * @param endIndex
	 * 		Ending index (exclusive) of arguments for bean constructor
	 * @return A list containing the constructor arguments
	 */
	protected List resolveConstructorArguments(Object[] args, int startIndex, int endIndex)
	{
		Object[] constructorArgs = subarray(args, startIndex, endIndex);
		filterGStringReferences(constructorArgs);
		return Arrays.asList(constructorArgs);
	}

	/**
	 * Converts constructor arguments into a flat list of Class instances.
	 *
	 * @param constructorArgs
	 * @return List of Class instances
	 */
	protected Class<?>[] resolveConstructorClasses(List constructorArgs)
	{
		List<Class<?>> constructorClasses = new ArrayList<Class<?>>();
		for (Object arg : constructorArgs)
		{
			// Exact runtime classes are used, so getConstructor needs an exact match: an Integer
			// argument does not match an int parameter, and a null argument throws
			// NullPointerException.
			constructorClasses.add(arg.getClass());
		}
		return constructorClasses.toArray(new Class<?>[constructorArgs.size()]);
	}

	/**
	 * Replaces GString arguments with their String values.
	 *
	 * @param constructorArgs
	 */
	protected void filterGStringReferences(Object[] constructorArgs)
	{
		for (int i = 0; i < constructorArgs.length; ++i)
		{
			if (constructorArgs[i] instanceof GString)
			{
				// Converting GStrings to String lets constructors that take String match.
				constructorArgs[i] = constructorArgs[i].toString();
			}
		}
	}

	protected Object[] subarray(Object[] input, int startIndex, int endIndex)
	{
		assert (endIndex <= input.length) : "Upper bound can't be greater than array length";
		// endIndex is exclusive: input of length 4, start 1, end 3 gives elements 1 and 2.
		Object[] subarray = new Object[endIndex - startIndex];
		for (int i = startIndex, j = 0; i < endIndex; i++, j++)
		{
			subarray[j] = input[i];
		}
		return subarray;
	}

	public Binding getBinding()
	{
		return binding;
	}
	public static void main(String[] args) throws BGException, FileNotFoundException
	{
		File f = new File("/home/example/test.groovy");
		InputStream in = new FileInputStream(f);
		GroovyBeanBuilder bb = new GroovyBeanBuilder();
		ConfigObject conf = bb.load(new FileInputStream(new File("/home/example/Programs/wildfly-9.0.1/standalone/configuration/mybgbilling.conf.groovy")));
		System.out.println(conf.flatten());
	}
}
