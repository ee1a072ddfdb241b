/*
 * Runs feature generation as an ODPS mapper. setup reads the job options and the config resource,
 * parses it into FeatureConfig and builds an FgModel from it. map then copies reserved columns,
 * transforms each record and writes one output record, with features either joined into one string
 * column or set as one column per feature. The static helpers read job resource files as streams
 * or UTF-8 text, and FeatureConfig also uses them to load vocab files.
 */
package com.aliyun.pai;

import com.alibaba.fastjson2.JSON;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FgMapper extends MapperBase
{
    /**
     * Separator placed between feature values in the joined features string.
     */
    public static final String CTRL_B = "\2";

    /**
     * Created once in setup and reused for every input row.
     */
    private Record outputRecord;
    private boolean outputFeatureString;
    private FeatureConfig fgConfig;
    private FgModel model;
    /**
     * Created only when joined-string output is on, and reused across rows.
     */
    private StringBuilder strBuilder;

    /**
     * Returns an empty string when the resource cannot be opened or reading fails with an
     * IOException, so callers get empty content rather than an exception.
     */
    public static String getResourceFileContent(String filePath, Mapper.TaskContext context) {
        String fileContent = "";
        try (BufferedInputStream bis = FgMapper.getFileStream(filePath, context)) {
            if (bis != null) {
                fileContent = readFromBufferedInputStream(bis);
            }
        } catch (IOException e){
            System.err.println("IOException: " + e);
        }
        return fileContent;
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes all of it as UTF-8 only at the end, so a
     * multi-byte character split across chunks stays intact.
     */
    private static String readFromBufferedInputStream(BufferedInputStream bis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        while ((bytesRead = bis.read(buffer)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }
        return bos.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Logs the path and returns null rather than throwing when the resource is missing or cannot
     * be opened.
     */
    public static BufferedInputStream getFileStream(String path, Mapper.TaskContext context) {
        BufferedInputStream in = null;
        try {
            in = context.readResourceFileAsStream(path);
        } catch (FileNotFoundException e) {
            System.err.println("Conf file not found. path is " + path);
        } catch (IOException e) {
            System.err.println("IOException: " + e);
        }
        return in;
    }

    @Override
    public void setup(Mapper.TaskContext context) throws IOException {
        JobConf conf = context.getJobConf();
        // Joined string output is the default. Setting output.feature.string to false writes one
        // column per feature instead.
        this.outputFeatureString = conf.getBoolean("output.feature.string", true);
        if (this.outputFeatureString) {
            this.strBuilder = new StringBuilder();
        }

        String configPath = conf.get("fg.config.path");
        assert StringUtils.isNotBlank(configPath);
        // Only the part before the first slash names the resource, so 'fg.json/a' becomes
        // 'fg.json'.
        configPath = configPath.split("/")[0];
        System.out.println("FG.json file = " + configPath);

        try {
            BufferedInputStream input = FgMapper.getFileStream(configPath, context);
            // The config is loaded before FgModel is built because the model is constructed from
            // it.
            this.fgConfig = JSON.parseObject(input, FeatureConfig.class);
            input.close();

        } catch (IOException e){
            System.err.println("IOException: " + e);
        }

        // Bucketizing stays off unless do.bucketize is set.
        boolean doBucketize = conf.getBoolean("do.bucketize", false);
        this.model = new FgModel(context, this.fgConfig, doBucketize);

        this.outputRecord = context.createOutputRecord();
    }

    @Override
    public void cleanup(Mapper.TaskContext context) {
        System.out.println("Generate done");
    }

    @Override
    public void map(long recordNum, Record record, Mapper.TaskContext context) throws IOException {
        if (this.fgConfig.reserves != null) {
            for (String column : this.fgConfig.reserves) {
                this.outputRecord.set(column, record.get(column));
            }
        }

        Map<String, Object> result = this.model.doFeatureTransform(record);
        if (this.outputFeatureString) {
            String features = convertToString(result);
            this.outputRecord.set("features", features);
        } else {
            // Each feature key becomes an output column. A value the column rejects is logged with
            // its name and rethrown, failing the task.
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                try {
                    this.outputRecord.set(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    System.err.println("feature " + entry.getKey() + "'s value " + entry.getValue() + " can't convert to target type");
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        context.write(this.outputRecord);
    }

    /**
     * Values follow config order, not the result map's order, so positions in the string line up
     * with the config.
     */
    private String convertToString(Map<String, Object> features) {
        strBuilder.setLength(0);
        int feaNum = this.fgConfig.featureNum();
        for (int i=0; i<feaNum; ++i) {
            FeatureConfig.BaseFeature baseFeature = fgConfig.get(i);
            if (baseFeature instanceof FeatureConfig.SequenceFeature) {
                FeatureConfig.SequenceFeature seqFeature = (FeatureConfig.SequenceFeature)baseFeature;
                String seqName = seqFeature.sequence_name;
                // Each sequence sub-feature is looked up under sequence_name__feature_name. A
                // missing value has no fallback and is appended as the text null.
                for (FeatureConfig.BaseFeature subFeature : seqFeature.features) {
                    String feaName = seqName + "__" + subFeature.feature_name;
                    Object value = features.get(feaName);
                    strBuilder.append(value)
                            .append(CTRL_B);
                }
            } else {
                // A missing ordinary feature falls back to its configured default_value.
                Object value = features.getOrDefault(baseFeature.feature_name, baseFeature.default_value);
                strBuilder.append(value)
                        .append(CTRL_B);
            }
        }

        // Drops the trailing separator. Values a and b build a CTRL_B b CTRL_B, which becomes a
        // CTRL_B b, and an empty config gives an empty string.
        if (strBuilder.length() > 0) {
            strBuilder.setLength(strBuilder.length() - CTRL_B.length());
        }

        return strBuilder.toString();
    }
}
