/*
 * Wraps reflective loading and invocation of classes through the shared MyDexClassLoader. An
 * instance holds one loaded class and, optionally, one target object, built either by the
 * three-argument constructor or by a static factory call in getClassInstance(String, Class[],
 * Object[]). callMethod then invokes on that object, and callStaticMethod invokes on the class.
 * Reflection errors are printed and turn into null results, so a null return can mean either
 * failure or a real null.
 */
package com.tellania.yidaticket.utils;

import android.text.TextUtils;

import com.tellania.yidaticket.ui.MyApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MyClassLoader {
	/**
	 * Classes loaded by the static getClassInstance, keyed by class name and filled on the first
	 * request for each name.
	 */
	private static Map<String, Class> mapClassLoaded = new HashMap<>();

	private Class mClass;
	private Object mInstance;


	public MyClassLoader(String clsName, Class[] paramTypes, Object[] args)
	{
		try {
			// Reads the already-built singleton; if MyDexClassLoader.getInstance has not run yet,
			// this throws and mClass stays null.
			mClass = MyDexClassLoader.getMyDexClassLoader().loadClass(clsName);
			Constructor constructor = mClass.getConstructor(paramTypes);
			mInstance = constructor.newInstance(args);

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public MyClassLoader(String clsName)
	{
		try {
			mClass = MyDexClassLoader.getMyDexClassLoader().loadClass(clsName);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public static <T> T getClassInstance(String className){
		T instance = null;

		try{
			Class cls = null;
			for (Map.Entry<String , Class> entry : mapClassLoaded.entrySet()) {
				if(TextUtils.equals(className , entry.getKey())){
					cls = entry.getValue();
					break;
				}
			}
			if(cls == null){
				// Unlike the constructors, this path builds the loader singleton if it does not
				// exist yet.
				cls = MyDexClassLoader.getInstance(MyApplication.getApplication()).loadClass(className);
				mapClassLoaded.put(className , cls);
			}
			// Requires a public no-argument constructor. The cast to T is unchecked, so a wrong
			// type fails only at the caller's assignment.
			instance = (T) cls.newInstance();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return instance;
	}


	public void getClassInstance(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		// Replaces the held object with the static method's return value, so later callMethod
		// calls target whatever that factory method produced.
		mInstance = callStaticMethod(mtdName, mtdClasses, mtdObjects);
	}

	public Object callMethod(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		Object result = null;

		try {
			Method method = mClass.getMethod(mtdName, mtdClasses);
			method.setAccessible(true);
			result = method.invoke(mInstance, mtdObjects);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public Object callStaticMethod(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		Object result = null;

		try {
			Method method = mClass.getMethod(mtdName, mtdClasses);
			method.setAccessible(true);
			// With a null receiver, only static methods succeed here; an instance method ends in
			// the catch and returns null.
			result = method.invoke(null, mtdObjects);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
