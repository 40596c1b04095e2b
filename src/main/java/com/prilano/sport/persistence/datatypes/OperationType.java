/*
 * Persists an Operation field as a string column holding the operation's id, and rebuilds the
 * object on read by searching four operation tables in turn. It follows the same write path
 * (javaToSqlArg), read path (resultToSqlArg, then sqlArgToJava) and singleton use as the FolioPart
 * converter. The difference is that an unknown id leaves the field null rather than raising an
 * error.
 */
package com.prilano.sport.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioUpdate;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.SectionDownload;
import com.prilano.sport.library.operation.SectionUpdate;
import com.prilano.sport.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Type converter for Operation classes
 */
public class OperationType extends BaseDataType
{
    private static final OperationType _singleton = new OperationType();
    private static final String[] _associatedClassNames = new String[] { "com.prilano.sport.utils.operation.Operation" }; //$NON-NLS-1$

    private OperationType()
    {
        super(SqlType.STRING, new Class[] {});
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static OperationType getSingleton()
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
        // The first match wins, in the order SectionDownload, SectionUpdate, FolioDownload,
        // FolioUpdate. For example, an id found only in the FolioDownload table takes three
        // lookups. An id found nowhere falls through all four and yields null.
        Operation result = SectionDownload.getDao().queryForId((String) sqlArg);

        if (result == null)
        {
            result = SectionUpdate.getDao().queryForId((String) sqlArg);
            if (result == null)
            {
                result = FolioDownload.getDao().queryForId((String) sqlArg);
                if (result == null)
                {
                    result = FolioUpdate.getDao().queryForId((String) sqlArg);
                    if (result == null)
                    {
                        result = null;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try
        {
            Operation operation = (Operation) javaObject;
            // Only operations that implement Persistable get their id written. Any other Operation
            // is stored as NULL, so it reads back as a null field.
            return operation instanceof Persistable ? operation.getId() : null;
        }
        catch (Exception e)
        {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e); //$NON-NLS-1$
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        throw new SQLException("Default values for Operation types are not supported"); //$NON-NLS-1$
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        // The FolioPart converter returns true here; this type reports false.
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
