package app.ui;

/** 下载进度上报:把「正在下载{label} {已下}/{总}」交给 updater.setStatus。
  <br>
  字段含义:<br>
  <ul>
  <li>updater 接收状态文案的 GooseUpdater
  <li>label 正在下载的项名
  <li>done 此前已下的字节数,加上本次进度后显示
  <li>total 总字节数
  </ul> */
public final class DownloadProgress {
    public final GooseUpdater updater;
    public final String label;
    public final long done;
    public final long total;
    public DownloadProgress(GooseUpdater updater, String label, long done, long total) { this.updater = updater; this.label = label; this.done = done; this.total = total; }
    public final void reportProgress(long current) { // current=本项已下字节
        // Example: done 3,000,000 plus current 500,000 shows 3,500,000 bytes formatted, against
        // total.
        updater.setStatus("正在下载" + label + " " + GooseUpdater.formatSize(done + current) + " / " + GooseUpdater.formatSize(total));
    }
}
