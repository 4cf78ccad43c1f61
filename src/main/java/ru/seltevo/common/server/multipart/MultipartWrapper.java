/*
 * Parses a multipart/form-data request once, in the constructor, and then serves its form fields
 * through the usual servlet parameter methods. Uploaded files are written into the given directory
 * and found later by field name through getFile. Form values win over parameters of the wrapped
 * request with the same name; other names fall through to the wrapped request. Parsing reads the
 * request body, so the wrapper has to be built before anything else reads the input stream.
 */
package ru.seltevo.common.server.multipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Запрос multipart/form-data: поля формы доступны как параметры, файлы сохраняются в каталог
 * и доступны через {@link #getFile(String)}.
 */
public class MultipartWrapper
    extends HttpServletRequestWrapper
{
    /**
     * Values per field name in arrival order; LinkedHashMap keeps the first-seen order of names
     * for getParameterMap.
     */
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();
    /**
     * One file per field name; a second file part with the same field name replaces the earlier
     * entry.
     */
    private final Map<String, UploadedFile> files = new HashMap<>();

    public MultipartWrapper( HttpServletRequest request, String tempDir )
        throws IOException
    {
        super( request );
        File dir = new File( tempDir );
        // The request encoding, or UTF-8 when none is set, decodes both part headers and form
        // field values.
        String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        // Parts above the default size threshold are buffered on disk in the same directory that
        // receives the final files.
        ServletFileUpload upload = new ServletFileUpload( new DiskFileItemFactory( DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, dir ) );
        upload.setHeaderEncoding( encoding );
        try
        {
            for( FileItem item : upload.parseRequest( request ) )
            {
                if( item.isFormField() )
                {
                    parameters.computeIfAbsent( item.getFieldName(), k -> new ArrayList<>() ).add( item.getString( encoding ) );
                }
                else if( item.getName() != null && item.getName().length() > 0 )
                {
                    // Only file parts with a non-empty file name get here; each is given its own
                    // unique temp file, so equal client file names never collide.
                    File file = File.createTempFile( "upload", ".tmp", dir );
                    item.write( file );
                    // Frees the item's own storage once its content has been copied into the
                    // target file.
                    item.delete();
                    // Stores the directory, the generated file name and the client content type;
                    // the client's file name is not kept.
                    files.put( item.getFieldName(), new UploadedFile( dir.getAbsolutePath(), file.getName(), item.getContentType() ) );
                }
            }
        }
        catch( Exception e )
        {
            // Any parse or write failure is rethrown as IOException with the original as cause;
            // files already written stay in the directory.
            throw new IOException( e.getMessage(), e );
        }
    }

    @Override
    public String getParameter( String name )
    {
        List<String> values = parameters.get( name );
        // Returns the first value of a form field; only names absent from the form reach the
        // wrapped request.
        return values != null ? values.get( 0 ) : super.getParameter( name );
    }

    @Override
    public String[] getParameterValues( String name )
    {
        List<String> values = parameters.get( name );
        // Builds a new array on each call, so callers cannot change the stored list.
        return values != null ? values.toArray( new String[values.size()] ) : super.getParameterValues( name );
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        // Taken from the merged map, so names from the wrapped request and from the form appear
        // together without duplicates.
        return Collections.enumeration( getParameterMap().keySet() );
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        // Starts from a copy of the wrapped request's parameters; a form field with the same name
        // overwrites the entry in place, and new names are appended after the existing ones.
        Map<String, String[]> result = new LinkedHashMap<>( super.getParameterMap() );
        for( String name : parameters.keySet() )
        {
            result.put( name, getParameterValues( name ) );
        }
        return result;
    }

    /**
     * Загруженный файл поля name или null.
     */
    public UploadedFile getFile( String name )
    {
        // Also null for a field whose file input carried no file name.
        return files.get( name );
    }
}
