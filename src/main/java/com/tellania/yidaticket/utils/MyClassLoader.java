package com.tellania.yidaticket.utils;

import android.text.TextUtils;

import com.tellania.yidaticket.ui.MyApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MyClassLoader {
	private static Map<String, Class> mapClassLoaded = new HashMap<>();

	private Class mClass;
	private Object mClsObj;


	public MyClassLoader(String clsName, Class[] clsClasses, Object[] clsObjects)
	{
		try {
			mClass = MyDexClassLoader.getMyDexClassLoader().loadClass(clsName);
			Constructor ctSvrActMtd = mClass.getConstructor(clsClasses);
			mClsObj = ctSvrActMtd.newInstance(clsObjects);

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
		T t = null;

		try{
			Class cls = null;
			for (Map.Entry<String , Class> entry : mapClassLoaded.entrySet()) {
				if(TextUtils.equals(className , entry.getKey())){
					cls = entry.getValue();
					break;
				}
			}
			if(cls == null){
				cls = MyDexClassLoader.getInstance(MyApplication.getApplication()).loadClass(className);
				mapClassLoaded.put(className , cls);
			}
			t = (T) cls.newInstance();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return t;
	}


	public void getClassInstance(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		mClsObj = callStaticMethod(mtdName, mtdClasses, mtdObjects);
	}

	public Object callMethod(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		Object result = null;

		try {
			Method mtdYearDate = mClass.getMethod(mtdName, mtdClasses);
			mtdYearDate.setAccessible(true);
			result = mtdYearDate.invoke(mClsObj, mtdObjects);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public Object callStaticMethod(String mtdName, Class[] mtdClasses, Object[] mtdObjects)
	{
		Object result = null;

		try {
			Method mtdYearDate = mClass.getMethod(mtdName, mtdClasses);
			mtdYearDate.setAccessible(true);
			result = mtdYearDate.invoke(null, mtdObjects);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
