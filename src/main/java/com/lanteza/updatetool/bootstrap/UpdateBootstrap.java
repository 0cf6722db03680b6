/*
 * Starts the update installer through a class loader built from jars on disk. main reads an
 * optional -i root and passes it to createClassLoader. That method adds each .jar in the lib and
 * actions folders under a base directory to a URLClassLoader, parented on the context loader, and
 * sets it as the thread's context loader. main then loads the installer through it, runs its main
 * with the same arguments, and exits 0, or 1 on any failure.
 */
package com.lanteza.updatetool.bootstrap;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class UpdateBootstrap
{
	public static ClassLoader loader = null;
	
	public static void main(String[] args)
	{
		try
		{
			String installerRoot = null;
			for(int i=0;i<args.length;i++)
			{
				// The match is a case-insensitive prefix, so "-I" or "-install" also count; the
				// next argument is taken as the root, and a trailing -i throws and exits 1.
				if(args[i].toLowerCase().startsWith("-i"))
				{
					installerRoot = args[++i];
					installerRoot = installerRoot.replaceAll("\\\\","/"); // use forward slash for all os's
				}
			}
			
			loader = createClassLoader(installerRoot);
			if (loader != null)
			{
				// load the install class
				String installerClassName = "com.lanteza.updatetool.installer.UpdateInstaller";
				Class<?> installerClass = loader.loadClass(installerClassName);
				Method method = installerClass.getMethod("main", new Class[] { String[].class } );
				// The full original argument array, including the -i pair, is passed on.
				method.invoke(null, new Object[] { args });
				System.exit(0);
			}
			System.exit(1);
		}
		catch(Exception e)
		{
			System.err.println("UpdateBootstrap.main() Error launching Update Installer "+e.toString());
			System.exit(1);
		}
		
	}
	
	private static ClassLoader createClassLoader(String path)
    {
		ClassLoader ret = null;
		
        List<URL> folderList = new ArrayList<URL>();
        
        String[] dirs = new String[]{"/lib","/actions"};
        
        try
        {
        	String decodedPath = null;
        	
        	// look in update home location for jars
            if(path == null)
            {
	            // Without -i the base is the working directory's parent, still holding "..", e.g.
	            // /app/bin/.. then /app/bin/../lib.
	            File file = new File("..");
	            path = file.getAbsolutePath();
				System.out.println("Path: "+path);
				decodedPath = URLDecoder.decode(path, "UTF-8");
				decodedPath = decodedPath.replaceAll("\\\\","/"); // use forward slash for all os's
            }
            // or look in installer location for update jars (same as -i arg)
            else
            {
            	// Cuts at the first "files" and the character before it: "/inst/files/x" gives
            	// "/inst".
            	int files = path.indexOf("files");
            	if(files > 0)
            		decodedPath = path.substring(0, files - 1);
            	else
            		decodedPath = path;
            }
            
            for (int j = 0; j < dirs.length; j++) {
				File updateLibFolder = new File(decodedPath + dirs[j]);
				// A missing folder makes listFiles return null, so the length access throws and
				// the method returns null.
				File[] jarFiles = updateLibFolder.listFiles();
				for (int i = 0; i < jarFiles.length; i++)
				{
					File jarFile = jarFiles[i];
					String fileName = jarFile.toString();
					if (jarFile.isDirectory() || !(fileName.toLowerCase().endsWith(".jar")))
						continue;
					URL url = jarFile.toURI().toURL();
					folderList.add(url);
				}
			}
            
            URL[] locations = folderList.toArray(new URL[folderList.size()]);
            ClassLoader currLoader = Thread.currentThread().getContextClassLoader();
            
            // Parent-first delegation means classes on the current loader win over the jars.
            URLClassLoader loader = new UpdateBootStrapClasLoader(locations,currLoader);
            Thread.currentThread().setContextClassLoader(loader);
            ret = loader;
        }
        catch(Exception e)
        {
        	System.err.println("UpdateBootstrap.createClassLoader() failed: "+e);
        }

        return ret;
    }
	
	/**
	 * Makes addURL public so jars can be added after construction.
	 */
	public static class UpdateBootStrapClasLoader extends URLClassLoader
	{
		public UpdateBootStrapClasLoader(URL[] urls, ClassLoader parent)
		{
			super(urls, parent);
		}
		
		@Override
		public void addURL(URL url)
		{
			super.addURL(url);
		}
	}
}
