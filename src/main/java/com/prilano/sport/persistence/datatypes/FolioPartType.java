/*
 * Stores a FolioPart field as a string column holding the part's local storage id, and rebuilds
 * the object on read by looking that id up in the database. ORMLite uses the single shared
 * instance from getSingleton. On write, javaToSqlArg turns the object into its id. On read,
 * resultToSqlArg takes the raw string and sqlArgToJava resolves it, trying the Article table first
 * and then the OtherFolioPart table.
 */
package com.prilano.sport.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType
{
    private static final FolioPartType _singleton = new FolioPartType();
    private static final String[] _associatedClassNames = new String[] { "com.prilano.sport.model.FolioPart" }; //$NON-NLS-1$

    private FolioPartType()
    {
        super(SqlType.STRING, new Class[] {});
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
    {
        // If an id exists in both tables, the Article row wins. If it exists in neither, an
        // SQLException is thrown instead of leaving the field null.
        FolioPart result = Article.getDao().queryForId((String) sqlArg);

        if (result == null)
        {
            result = OtherFolioPart.getDao().queryForId((String) sqlArg);
            if (result == null)
            {
                throw new SQLException("Could not find FolioPart for id: " + sqlArg); //$NON-NLS-1$
            }
        }

        return result;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try
        {
            FolioPart folioPart = (FolioPart) javaObject;
            // A null field is stored as SQL NULL. A value that is not a FolioPart fails the cast
            // and is rethrown as an SQLException.
            return folioPart != null ? folioPart.getLocalStorageId() : null;
        }
        catch (Exception e)
        {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e); //$NON-NLS-1$
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        throw new SQLException("Default values for FolioPart types are not supported"); //$NON-NLS-1$
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        // The column is read as a plain string, which ORMLite then hands to sqlArgToJava as
        // sqlArg.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return true;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Returning false means a FolioPart field cannot serve as the table's id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }
}
