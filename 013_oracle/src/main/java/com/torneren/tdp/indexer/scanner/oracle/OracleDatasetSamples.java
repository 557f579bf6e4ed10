/*
 * Reads the ANYDATASET column of a single row, found by row id, and turns its elements into JSON
 * array text by running an anonymous PL/SQL block. The time left before the deadline becomes the
 * statement timeout. The block returns the text through an out parameter. A null row id or a null
 * cell gives null.
 */
package com.torneren.tdp.indexer.scanner.oracle;

import com.torneren.tdp.indexer.spi.model.TableRef;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Duration;
import java.time.Instant;

/// Decodes one Oracle ANYDATASET cell inside the database into JSON array text, truncated to the wanted length.
final class OracleDatasetSamples {
    private OracleDatasetSamples() {
    }

    static String read(
            Connection connection,
            TableRef table,
            String column,
            String rowId,
            int elements,
            Instant deadline) throws SQLException {
        if (rowId == null) {
            return null;
        }
        // The call is not attempted when the deadline has already been reached or passed.
        long millis = Duration.between(Instant.now(), deadline).toMillis();
        if (millis <= 0) {
            throw new SQLTimeoutException();
        }
        // Schema, table and column are quoted and formatted into the block text; only the wanted
        // length and the row id are bind values.
        String object = OracleScanner.quoteName(table.schema()) + "." + OracleScanner.quoteName(table.name());
        String name = OracleScanner.quoteName(column);
        // Each element is wrapped by json_array, and its outer brackets are stripped (start at 2,
        // length minus 2) before it is appended to a buffer that starts with '['. wanted limits
        // characters, not elements: values 5 and 7 with wanted 10 give "[5,7]", while wanted 4
        // gives "[5,7" with no closing bracket, which marks truncation. Element types other than
        // number, varchar2, char, raw and date raise an application error, which reaches Java as
        // an SQLException from execute.
        String plsql = """
                declare
                  a sys.anydataset; typ sys.anytype; code pls_integer; status pls_integer;
                  n number; text_value varchar2(32767); raw_value raw(32767); date_value date;
                  piece clob; buffer varchar2(32767) := '['; wanted pls_integer := ?;
                  value_length pls_integer; result_value varchar2(32767);
                begin
                  select c.%s into a from %s c where c.rowid = cast(? as urowid);
                  if a is not null then
                    code := a.GetType(typ);
                    for i in 1..a.GetCount() loop
                      status := a.GetInstance();
                      case code
                        when dbms_types.typecode_number then
                          status := a.GetNumber(n);
                          select json_array(n null on null returning clob) into piece from dual;
                        when dbms_types.typecode_varchar2 then
                          status := a.GetVarchar2(text_value);
                          select json_array(text_value null on null returning clob) into piece from dual;
                        when dbms_types.typecode_char then
                          status := a.GetChar(text_value);
                          select json_array(text_value null on null returning clob) into piece from dual;
                        when dbms_types.typecode_raw then
                          status := a.GetRaw(raw_value);
                          select json_array(rawtohex(raw_value) null on null returning clob) into piece from dual;
                        when dbms_types.typecode_date then
                          status := a.GetDate(date_value);
                          select json_array(to_char(date_value,'YYYY-MM-DD"T"HH24:MI:SS') null on null returning clob) into piece from dual;
                        else
                          raise_application_error(-20001, 'Unsupported ANYDATASET element type');
                      end case;
                      if i > 1 then buffer := buffer || ','; end if;
                      value_length := dbms_lob.getlength(piece)-2;
                      if length(buffer) < wanted then
                        buffer := buffer || dbms_lob.substr(piece,least(value_length,wanted-length(buffer)),2);
                      end if;
                      if dbms_lob.istemporary(piece)=1 then dbms_lob.freetemporary(piece); end if;
                      exit when length(buffer) >= wanted;
                    end loop;
                    result_value := case when length(buffer)>=wanted then substr(buffer,1,wanted) else buffer||']' end;
                  end if;
                  ? := result_value;
                end;
                """.formatted(name, object);
        try (CallableStatement call = connection.prepareCall(plsql)) {
            // Remaining time rounded up to whole seconds, at least one
            call.setQueryTimeout((int) Math.max(1L, (millis + 999L) / 1000L));
            // The indexes follow the order of the ? marks in the block: the wanted length, then
            // the row id, then the out value.
            call.setInt(1, elements);
            call.setString(2, rowId);
            call.registerOutParameter(3, java.sql.Types.VARCHAR);
            call.execute();
            return call.getString(3);
        }
    }
}
